// Stand-in for the Sinch verification SDK (com.sinch.verification), which is not served: result of a started verification.
package com.sinch.verification;

public class InitiationResult {
}
