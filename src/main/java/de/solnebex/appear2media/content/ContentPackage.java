/*
 * Serializable holder for a content package description: version, title, description, image path,
 * active flag and an optional tech type. The tech type carries a name and string parameters. All
 * fields are public and filled directly by the config parser.
 */
package de.solnebex.appear2media.content;

import java.io.Serializable;
import java.util.Map;

public class ContentPackage implements Serializable {

	public static final String CONTENT_PACKAGE_CONFIG_TECHTYPE_METAIO = "metaio";
	public static final String CONTENT_PACKAGE_CONFIG_TECHTYPE_METAIO_PARAM = "desc_file";

	private static final long serialVersionUID = 6307273081456448565L;

	/**
	 * The version of the content package
	 */
	public String version;
	public String title;
	public String descr;
	public String imagePath;
	public boolean active;

	public TechType techType;

	public static class TechType implements Serializable {

		private static final long serialVersionUID = 5698302188427768091L;

		public String name;
		public Map<String, String> paramMap;
	}

}
