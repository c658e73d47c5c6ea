// Part of the backend stand-in (see BackendServer): the booking endpoints.
package backend;

final class BookingApi {
    private BookingApi() {}

    static void register(BackendServer server) {
    }
}
