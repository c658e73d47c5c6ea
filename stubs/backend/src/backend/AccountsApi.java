// Part of the backend stand-in (see BackendServer): the accounts endpoints.
package backend;

final class AccountsApi {
    private AccountsApi() {}

    static void register(BackendServer server) {
    }
}
