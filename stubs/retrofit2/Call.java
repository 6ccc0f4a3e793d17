/* Stand-in for Retrofit's Call (retrofit2), as Twitter Kit's stand-in returns it: the members Rolo calls. */
package retrofit2;

import java.io.IOException;

/** A request that runs when executed. */
public interface Call<T> {

    Response<T> execute() throws IOException;
}
