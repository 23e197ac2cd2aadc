package info.veltero.ripplelibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        /**  ripple icon size
         */
        public static final int VoiceRippleView_iconSize=0x7f040000;
        /**  ripple color
         */
        public static final int VoiceRippleView_rippleColor=0x7f040001;
        /**  ripple effect size
         */
        public static final int VoiceRippleView_rippleRadius=0x7f040002;

        private attr() {}
    }
    public static final class string {
        public static final int app_name=0x7f0e002b;

        private string() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a VoiceRippleView.
           @see #VoiceRippleView_VoiceRippleView_iconSize
           @see #VoiceRippleView_VoiceRippleView_rippleColor
           @see #VoiceRippleView_VoiceRippleView_rippleRadius
         */
        public static final int[] VoiceRippleView = {
            0x7f040000, 0x7f040001, 0x7f040002
        };
        /**
          <p>This symbol is the offset where the {@link info.veltero.ripplelibrary.R.attr#VoiceRippleView_iconSize}
          attribute's value can be found in the {@link #VoiceRippleView} array.
        */
        public static final int VoiceRippleView_VoiceRippleView_iconSize = 0;
        /**
          <p>This symbol is the offset where the {@link info.veltero.ripplelibrary.R.attr#VoiceRippleView_rippleColor}
          attribute's value can be found in the {@link #VoiceRippleView} array.
        */
        public static final int VoiceRippleView_VoiceRippleView_rippleColor = 1;
        /**
          <p>This symbol is the offset where the {@link info.veltero.ripplelibrary.R.attr#VoiceRippleView_rippleRadius}
          attribute's value can be found in the {@link #VoiceRippleView} array.
        */
        public static final int VoiceRippleView_VoiceRippleView_rippleRadius = 2;

        private styleable() {}
    }
}
