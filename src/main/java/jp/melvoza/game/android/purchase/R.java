package jp.melvoza.game.android.purchase;

public final class R {
	public static final class drawable {
	}
	public static final class layout {
	}
	public static final class id {
        public static final int icon = 0x7f0a0001;
        public static final int none = 0x7f0a0002;
        public static final int normal = 0x7f0a0003;
        public static final int wrap_content = 0x7f0a000f;
	}
	public static final class anim {
	}
	public static final class string {
	}
	public static final class style {
	}
	public static final class color {
	}
	public static final class bool {
		
	}
	public static final class attr {
		
	}
	public static final class dimen {
		
	}
	public static final class integer {
	}
	public static final class styleable {
	}

}
