// Part of the backend stand-in (see BackendServer): the clinics endpoints.
package backend;

final class ClinicsApi {
    private ClinicsApi() {}

    static void register(BackendServer server) {
    }
}
