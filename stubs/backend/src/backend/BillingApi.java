// Part of the backend stand-in (see BackendServer): the billing endpoints.
package backend;

final class BillingApi {
    private BillingApi() {}

    static void register(BackendServer server) {
    }
}
