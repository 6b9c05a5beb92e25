/*
 * Shared int kind codes NOTE and BEL, plus three fixed long id constants.
 */
package org.privevio.utils;

public class ChapterType {
    public static final int NOTE=0;
    public static final int BEL=1;
    public static final long EXPLAINID=1;
    public static final long OPERATIONID=2;
    public static final long AgreementID=3;
}
