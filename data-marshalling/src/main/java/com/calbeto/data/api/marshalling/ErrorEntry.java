package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.exception.InternalException;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/**
 * A feed entry representing an error message.
 */
public class ErrorEntry extends Entry {

	/**
	 * Responses with these codes never carry a server stack trace.
	 */
	private static final List<Integer> SUPPRESS_STACK_TRACE_CODES = Arrays.asList(401, 403, 503);
	
	private Boolean isException;
	private Integer responseCode;
	private String correlationId;
	private String serverStackTrace;
	
	public ErrorEntry() {}
	
	public ErrorEntry(Throwable e, Integer responseCode, String correlationId) {
		if (e != null) {
		    // Wrap non-module exceptions in a generic internal exception.
		    if (!(e instanceof RuntimeServiceException)) {
		        // The title and message then come from the wrapper, while the trace printed below
		        // comes from the root cause.
		        e = new InternalException(e);
		    }
		    
		    // Get the root of the stack trace.
			Throwable rootCause = e;
			// Stops at an exception that is its own cause, so a self-referencing cause does not
			// loop forever.
			while (rootCause.getCause() != null && rootCause != rootCause.getCause()) {
				rootCause = rootCause.getCause();
			}
			
			// Capture the exception information.
            this.setTitle(e.getClass().getSimpleName());
            this.setDescription(e.getMessage());
            
            // Add the stack trace unless suppressed.
            if (!SUPPRESS_STACK_TRACE_CODES.contains(responseCode)) {
            	final StringWriter stringWriter = new StringWriter();
            	rootCause.printStackTrace(new PrintWriter(stringWriter));
            	serverStackTrace = stringWriter.toString();
            }
        }
		
		// Capture the error code and correlation ID, regardless of whether there's an exception.
		this.responseCode = responseCode;
		this.correlationId = correlationId;
	}
	
	public Boolean getIsException() {
		return isException;
	}
	
	public void setIsException(Boolean isException) {
		this.isException = isException;
	}
	
	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getCorrelationId() {
	    return correlationId;
	}
	
	public void setCorrelationId(String correlationId) {
	    this.correlationId = correlationId;
	}
	
	public String getServerStackTrace() {
		return serverStackTrace;
	}

	public void setServerStackTrace(String serverStackTrace) {
		this.serverStackTrace = serverStackTrace;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ErrorMessage:: ");
		buffer.append(" Type: ");
		buffer.append(getTitle());
		buffer.append(" Message: ");
		buffer.append(getDescription());
		return buffer.toString();
	}	
}
