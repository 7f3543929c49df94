package net.talveren.unitywebview;

public final class R {
	private R() {
	}

	public static final class id {
		public static final int photonwebview = 2131230874;

		private id() {
		}
	}

	public static final class dimen {
		public static final int text_margin = 2131099782;

		private dimen() {
		}
	}
}
