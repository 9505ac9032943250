/*
 * Plain public holders for a list of services, each with features and a period; @Keep stops code
 * shrinking from removing or renaming them, and each no-arg constructor fills every field with an
 * empty string, empty list, zero or false.
 */
package com.renvivel.perfectlib;

import androidx.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public final class ServiceList {

    @Keep
    public List<Service> services = Collections.emptyList();

    @Keep
    public static final class Service {

        public final String serviceName;

        @Keep
        public final List<Feature> featureList;

        @Keep
        public final Period period;

        public Service() {
            serviceName = "";
            featureList = Collections.emptyList();
            period = new Period();
        }
    }

    @Keep
    public static final class Feature {
        public final String featureName;

        @Keep
        public final List<String> valueList;

        public Feature() {
            featureName = "";
            valueList = Collections.emptyList();
        }
    }

    @Keep
    public static final class Period {
        public final String startDate;
        public final String endDate;
        /**
         * PeriodType and periodType are two separate fields differing only in case, one an int and
         * one a String.
         */
        public final int PeriodType;
        public final boolean IsExtend;
        public final String periodType;

        public Period() {
            startDate = "";
            endDate = "";
            PeriodType = 0;
            IsExtend = false;
            periodType = "";
        }
    }
}
