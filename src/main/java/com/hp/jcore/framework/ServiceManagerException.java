package com.hp.jcore.framework;

/** ServiceManagerException is the failure code thrown when
    a ServiceManager attempts to lookup a service.

    @see com.hp.jcore.framework.ServiceManager 
    @see com.hp.jcore.framework.ServiceDescriptor 
*/
public class ServiceManagerException extends Exception {
    /** ServiceManagerException should be instantiated with
        a detail message and a failure code describing the
        problem.
        @param msg is the error string describing the problem.
        @param failureCode is the error number.
     */
    public ServiceManagerException(String msg, int failureCode) {
        // The code is stored unchecked. ServiceManager itself throws only UNABLE and NOT_BOUND.
        super(msg);
        m_code = failureCode;
    }
    
    /** Description of the exception.
        @return the error string associated with the numeric code.
        @see #getFailureCode() for additional details.
     */
    public String toString() {
        // For example, code 102 with message "Unable to perform service lookup" gives "JCore login
        // exception #102 Unable to perform service lookup".
        return "JCore login exception #" +m_code+ " " + 
            getMessage();
    }
        
    /** NOT_BOUND is the RMI response failure.
        @see #getFailureCode() for additional details.
     */
    public static final int NOT_BOUND=1; 
    /** UNKNOWN_HOST is the IP resolution failure.
        @see #getFailureCode() for additional details.
     */
    public static final int UNKNOWN_HOST=4;
    /** UNKNOWN_EXCEPTION is the catch-all failure.
        @see #getFailureCode() for additional details.
     */
    public static final int UNKNOWN_EXCEPTION=6;
    /** NO_REGISTRY indicates RMI registry was not running.
        @see #getFailureCode() for additional details.
     */
    public static final int NO_REGISTRY=8;

    /** UNKNOWN is the catch-all failure for discovery.
        @see #getFailureCode() for additional details.
    */
    public static final int UNKNOWN=100;
    /** NO_SERVICE_NAME means a ServiceDescriptor was bad.
        @see #getFailureCode() for additional details.
    */
    public static final int NO_SERVICE_NAME=101;
    /** UNABLE means the service lookup could not be performed.
        @see #getFailureCode() for additional details.
    */
    public static final int UNABLE=102;
    /** REGISTRY_FAILURE indicates RMI registry failure. 
        @see #getFailureCode() for additional details.
    */
    public static final int REGISTRY_FAILURE=103;

    /**
     * Set once in the constructor. Values below 100 are RMI failures; 100 and above are discovery
     * failures.
     */
    private int m_code; // the failure code

    /** getFailureCode() returns the error code
        associated with the instantiated
        ServiceManagerException object.  All the errors
        are publically found in ServiceManagerException 
        as public static final constants.
    */
    public int getFailureCode() { return m_code; }

}
