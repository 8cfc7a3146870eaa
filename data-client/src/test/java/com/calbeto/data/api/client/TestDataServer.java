package com.calbeto.data.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.authentication.token.api.StaticAuthorizationHeaderFactory;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.stub.server.DataServer;

import java.io.IOException;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in data service in-process on a free loopback port, around each test. Two
 * callers are known to it: token t1 with ACCOUNT and token t2 with OTHER_ACCOUNT.
 */
public class TestDataServer extends ExternalResource {
    public static final String ACCOUNT = "urn:calbeto:account:1";
    public static final String OTHER_ACCOUNT = "urn:calbeto:account:2";

    /**
     * The object type used by the tests; its endpoint is data/Media.
     */
    public static class Media extends DataObject {
    }

    private DataServer server;

    @Override
    protected void before() throws IOException {
        server = new DataServer(0);
        server.addAccount("t1", ACCOUNT);
        server.addAccount("t2", OTHER_ACCOUNT);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    public AuthorizationHeaderFactory authorization() {
        return new StaticAuthorizationHeaderFactory("t1", ACCOUNT);
    }

    public AuthorizationHeaderFactory otherAuthorization() {
        return new StaticAuthorizationHeaderFactory("t2", OTHER_ACCOUNT);
    }

    public DataServiceClient<Media> mediaClient(AuthorizationHeaderFactory authorization) {
        return DataServiceClient.newClient(getBaseUrl(), authorization, Media.class);
    }

    public static Media media(String title) {
        Media media = new Media();
        media.setTitle(title);
        return media;
    }
}
