// Stand-in for Credential Manager's get-credential request (not served): the options asked for.
package l2;

import java.util.ArrayList;
import java.util.List;

public class n0_2 {
    final List<ef.a_2> options;

    private n0_2(List<ef.a_2> options) {
        this.options = options;
    }

    public static class a_2 {
        private final List<ef.a_2> options = new ArrayList<>();

        public a_2 a(ef.a_2 option) {
            options.add(option);
            return this;
        }

        public n0_2 b() {
            return new n0_2(new ArrayList<>(options));
        }
    }
}
