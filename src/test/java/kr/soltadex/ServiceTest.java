package kr.soltadex;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

import stubs.StubServers;

/**
 * The real application context on the stand-ins of stubs/, started once on free ports; each test
 * starts from an empty database and calls the endpoints as a client would.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ServiceTest {
    /**
     * Started in static initialisation, before the Spring context is built, so the system
     * properties set in start() are already in place when the context reads them.
     */
    protected static final StubServers STUBS = start();

    @Autowired
    protected MockMvc mvc;

    private static StubServers start() {
        try {
            // Port 0 lets the system pick a free port for each stub.
            StubServers stubs = new StubServers(0, 0);
            System.setProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:" + stubs.getMongoPort() + "/" + StubServers.DATABASE);
            String url = "http://127.0.0.1:" + stubs.platform.getPort();
            // Every agent and the message service point at the one stub platform server.
            for (String name : new String[]{"agent.team.url", "agent.user.url", "agent.product.url", "agent.data.url", "message.service.url"}) {
                System.setProperty(name, url);
            }
            return stubs;
        } catch (Exception e) {
            // A failed start fails class initialisation, so none of the tests run.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void emptyDatabase() {
        // Dropping the database before each test leaves no documents behind from an earlier test.
        STUBS.database.drop();
    }

    /** Posts a DataRequest with the given data and gives back the DataResponse. */
    protected JSONObject call(String path, Object data) throws Exception {
        // Only data is filled in. The envelope's other fields are left out.
        JSONObject request = new JSONObject();
        request.put("data", data);
        String reply = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(request.toJSONString()))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(reply);
    }

    /** Inserts documents given as JSON into a collection. */
    protected static void insert(String collection, String... documents) {
        for (String document : documents) {
            STUBS.database.getCollection(collection).insertOne(Document.parse(document));
        }
    }

    protected static String newId() {
        return new ObjectId().toHexString();
    }
}
