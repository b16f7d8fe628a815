package de.solnebex.appear2media;

/**
 * The AR screen that the scan buttons and the load commands open.
 */
public class FirstMetaioARScreenActivity extends MetaioARScreenActivity {
}
