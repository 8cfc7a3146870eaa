/*
 * Checks that DataServiceExceptionFactory.createServerException picks the exception class from the
 * response code and keeps both the code and the entry's description as message. Also checks that
 * an ErrorEntry built from a plain exception reports a code that maps to 500.
 */
package com.calbeto.data.api.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.module.exception.AuthenticationException;
import com.calbeto.module.exception.AuthorizationException;
import com.calbeto.module.exception.BadParameterException;
import com.calbeto.module.exception.NotImplementedException;
import com.calbeto.module.exception.RuntimeServiceException;
import com.calbeto.module.exception.ServiceUnavailableException;

public class DataServiceExceptionFactoryTest {

    @Test
    public void responseCodesMapToTheirExceptions() {
        // 409 has no class of its own in this table and is expected to give the base
        // RuntimeServiceException.
        Object[][] cases = {
                { 400, BadParameterException.class },
                { 401, AuthenticationException.class },
                { 403, AuthorizationException.class },
                { 404, ObjectNotFoundException.class },
                { 501, NotImplementedException.class },
                { 503, ServiceUnavailableException.class },
                { 409, RuntimeServiceException.class },
        };
        for (Object[] c : cases) {
            int code = (Integer) c[0];
            ErrorEntry entry = new ErrorEntry();
            entry.setDescription("failed " + code);
            RuntimeServiceException e = DataServiceExceptionFactory.createServerException(entry, code);
            // assertSame on getClass demands the exact class, so a subclass of the expected one
            // fails.
            assertSame(c[1], e.getClass());
            assertEquals(code, e.getResponseCode());
            assertEquals("failed " + code, e.getMessage());
        }
    }

    @Test
    public void anErrorEntryCarriesTheCodeOfItsException() {
        // Built from an IllegalStateException with a null code; the entry is expected to take the
        // title InternalException and the code 500.
        ErrorEntry entry = new ErrorEntry(new IllegalStateException("boom"), null, "c-1");
        assertEquals("InternalException", entry.getTitle());
        assertEquals(500, DataServiceExceptionFactory.createServerException(entry, entry.getResponseCode()).getResponseCode());
    }
}
