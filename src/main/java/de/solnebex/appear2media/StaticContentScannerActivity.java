package de.solnebex.appear2media;

/**
 * The AR screen on the content package that comes with the app and that the first start imported
 * into the default source.
 */
public class StaticContentScannerActivity extends MetaioARScreenActivity {

	private static final String STATIC_CONTENT_PACKAGE_KEY = "turnon";

	@Override
	protected String getContentPackageKey() {
		return STATIC_CONTENT_PACKAGE_KEY;
	}

	@Override
	protected String getContentPackageSourceKey() {
		// The default source; PluginConstants maps "" to the same folder as null.
		return "";
	}
}
