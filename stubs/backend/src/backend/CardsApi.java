// Part of the backend stand-in (see BackendServer): the cards endpoints.
package backend;

final class CardsApi {
    private CardsApi() {}

    static void register(BackendServer server) {
    }
}
