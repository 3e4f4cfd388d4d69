package rb;

/**
 * The server's answer to the account check (AppUtils.checkUserAuth): status 1 when the check ran,
 * the account code, the verified flag and the account's email ("" when none).
 */
public class AuthCheckResult {
    private final int status;
    private final int authCode;
    private final int verifiedFlag;
    private final String email;

    public AuthCheckResult(int status, int authCode, int verifiedFlag, String email) {
        this.status = status;
        this.authCode = authCode;
        this.verifiedFlag = verifiedFlag;
        this.email = email;
    }

    public int getStatus() {
        return status;
    }

    public int getAuthCode() {
        return authCode;
    }

    public int getVerifiedFlag() {
        return verifiedFlag;
    }

    public String getEmail() {
        return email;
    }
}
