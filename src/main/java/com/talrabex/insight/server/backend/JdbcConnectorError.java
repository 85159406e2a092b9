/*
 * Extends Error, not Exception, so callers need not declare it, and catch (Exception) blocks do
 * not catch it.
 */
package com.talrabex.insight.server.backend;

/**
 * Thrown when a database connection or statement fails; it carries the driver's message.
 */
public class JdbcConnectorError extends Error {

	private static final long serialVersionUID = 1L;

	public JdbcConnectorError(String message, Throwable cause) {
		super(message, cause);
	}
}
