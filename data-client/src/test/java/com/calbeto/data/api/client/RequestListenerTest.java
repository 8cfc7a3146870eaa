/*
 * Checks that request listeners on a client receive one event per HTTP request, in order, carrying
 * the method, a failure flag, the caller's account ids, token and arguments. The first test also
 * checks that a ClientContextRequestListener writes the same requests into the request log of a
 * ModuleContext. The second checks that with method override on, update and delete go out as POST,
 * with the real method in a "method" argument.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.client.TestDataServer.Media;
import com.calbeto.data.api.client.context.ClientContextRequestListener;
import com.calbeto.data.api.client.context.ClientRequest;
import com.calbeto.data.api.client.context.ClientRequestLog;
import com.calbeto.data.api.client.listener.ClientRequestEvent;
import com.calbeto.data.api.exception.ObjectNotFoundException;
import com.calbeto.module.context.ModuleContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import static com.calbeto.data.api.client.TestDataServer.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Request listeners see each request a client makes, including those sent with the method
 * override on POST.
 */
public class RequestListenerTest {

    @Rule
    public TestDataServer server = new TestDataServer();

    @Test
    public void listenersSeeEachRequest() {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        List<ClientRequestEvent> events = new ArrayList<ClientRequestEvent>();
        // Appending to a list keeps events in the order the client fires them.
        client.addRequestListener(events::add);
        ClientContextRequestListener contextListener = new ClientContextRequestListener();
        ModuleContext context = new ModuleContext();
        contextListener.setClientModuleContext(context);
        // A log of 10 entries has room for all four requests made in this test.
        contextListener.setRequestLogSize(10);
        client.addRequestListener(contextListener);

        URI id = client.create(media("a")).getId();
        client.get(id, null);
        client.delete(id);
        try {
            // This failed get still produces an event; it is the fourth one and is marked as
            // failed.
            client.get(id, null);
            fail();
        } catch (ObjectNotFoundException expected) {
        }

        List<String> methods = new ArrayList<String>();
        List<Boolean> failed = new ArrayList<Boolean>();
        for (ClientRequestEvent event : events) {
            methods.add(event.getMethod());
            failed.add(event.isFailed());
        }
        // Create is a POST, get a GET, delete a DELETE, and the get of the deleted id a failed
        // GET.
        assertEquals(Arrays.asList("POST", "GET", "DELETE", "GET"), methods);
        assertEquals(Arrays.asList(false, false, false, true), failed);
        assertArrayEquals(new URI[] { URI.create(TestDataServer.ACCOUNT) }, events.get(0).getAccountIds());
        // Token and account come from authorization(): token t1 with ACCOUNT.
        assertEquals("t1", events.get(0).getToken());

        List<String> logged = new ArrayList<String>();
        // The module context holds the log the context listener filled, and it must be cast to
        // ClientRequestLog to read it.
        for (ClientRequest request : ((ClientRequestLog) context.getModuleContext()).getClientRequestLog()) {
            logged.add(request.getHttpMethod());
        }
        // The log records the same HTTP methods, in the same order, as the listener events.
        assertEquals(methods, logged);
    }

    @Test
    public void methodOverrideSendsUpdateAndDeleteAsPost() {
        DataServiceClient<Media> client = server.mediaClient(server.authorization());
        client.setUseMethodOverrideOnPost(true);
        List<ClientRequestEvent> events = new ArrayList<ClientRequestEvent>();
        client.addRequestListener(events::add);
        URI id = client.create(media("a")).getId();

        Media change = new Media();
        change.setId(id);
        change.setTitle("b");
        client.update(change);
        // The title change reached the server even though it was sent as POST.
        assertEquals("b", client.get(id, null).getTitle());
        assertEquals(1, client.delete(id));

        // Events run create (0), update (1), get (2), delete (3). Update and delete go out as
        // POST, carrying "put" and "delete" in the method argument.
        assertEquals("POST", events.get(1).getMethod());
        assertEquals("put", events.get(1).getArgs().get("method"));
        assertEquals("POST", events.get(3).getMethod());
        assertEquals("delete", events.get(3).getArgs().get("method"));
    }
}
