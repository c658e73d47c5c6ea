// Part of the backend stand-in (see BackendServer): the profile endpoints.
package backend;

final class ProfileApi {
    private ProfileApi() {}

    static void register(BackendServer server) {
    }
}
