package de.solnebex.appear2media;

/**
 * The web content screen with hardware acceleration on (set in the manifest).
 */
public class HAWebContentActivity extends WebContentActivity {
}
