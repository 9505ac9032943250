package com.pelteno.insider;

/**
 * Source handed to ReporterImpl, which is never built.
 */
class ReporterSource {
}
