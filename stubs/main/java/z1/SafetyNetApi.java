// Stand-in for the SafetyNet attestation API's result type (the service is not rebuilt here).
package z1;

public final class SafetyNetApi {
    public static final class AttestationResult {
        private final String jws;

        AttestationResult(String jws) {
            this.jws = jws;
        }

        public String getJws() {
            return jws;
        }
    }
}
