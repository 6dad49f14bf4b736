/*
 * Defines the checked exception that remote storage operations use to report a failure, with
 * optional message and cause.
 */
package com.bralelio.appimage.storage;

public class ContainerError extends Exception {
	private static final long serialVersionUID = 1L;

	public ContainerError(Throwable cause) {
		super(cause);
	}

	public ContainerError(String message) {
		super(message);
	}

	public ContainerError(String message, Throwable cause) {
		super(message, cause);
	}
	
}
