package de.solnebex.appear2media.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Content of type Command, from an appear:// URL: the host is the command and the query
 * parameters are its parameters.
 */
public class CommandContent extends Content {

	/**
	 * Content travels as a Serializable intent extra. Keep this value while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -2411396470853021749L;

	private String command;

	/**
	 * Never null: the map starts empty and the getter returns this same map, so callers fill it in
	 * place.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public CommandContent() {
		super(TYPE_COMMAND);
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

}
