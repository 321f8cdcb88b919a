package pt.landavex.domain;

public final class DomainException extends IllegalArgumentException {
	private final String code;

	public DomainException(final String code) {
		// The message is the translation key, e.g. "gui.landavex.invalid_name"; code() keeps
		// the bare code.
		super("gui.landavex." + code);
		this.code = code;
	}

	public String code() {
		return code;
	}
}
