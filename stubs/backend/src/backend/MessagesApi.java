// Part of the backend stand-in (see BackendServer): the messages endpoints.
package backend;

final class MessagesApi {
    private MessagesApi() {}

    static void register(BackendServer server) {
    }
}
