/* Stand-in for Retrofit's Response (retrofit2), as Twitter Kit's stand-in returns it: the members Rolo calls. */
package retrofit2;

/** The body a request answered with. */
public final class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
