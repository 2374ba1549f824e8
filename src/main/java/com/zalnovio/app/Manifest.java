/*
 * Groups permission-name string constants in a nested permission class, so code can refer to these
 * permissions by constant.
 */
package com.zalnovio.app;

public final class Manifest {
    public static final class permission {

        /**
         * Permission Declaration
         */
        public static final String MAPS_RECEIVE = "com.truiton.supportmapfragment.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.zalnovio.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.zalnovio.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
