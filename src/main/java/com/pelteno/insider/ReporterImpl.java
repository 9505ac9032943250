package com.pelteno.insider;

import java.util.Map;

/**
 * The registered Reporter. Nothing fetches it, so it is never built.
 */
class ReporterImpl implements Reporter {

    ReporterImpl(ReporterSource source, Map<String, Object> store) {
    }
}
