package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

/**
 * Hand-written mirror of the generated styleable arrays that custom views read.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {
        /** Index 0 is the integer attribute panelDuration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
