// Stand-in for the app's REST server: the customer-service endpoint of the backend stand-in
// (server.md 3, GET service), not the real backend.
package backend;

import backend.Store.User;

import com.google.gson.JsonObject;

/** The stand-in holds one service user, a user of the Store who can sign in to the chat. */
final class ServiceApi {
    private ServiceApi() {
    }

    static void register(Backend b) {
        User service = b.store.signIn("service");
        service.name = "客服";
        service.status = "sign_in";
        b.route("GET", "service", r -> {
            r.user();
            JsonObject o = new JsonObject();
            o.add("serivce", service.person());
            return o;
        });
    }
}
