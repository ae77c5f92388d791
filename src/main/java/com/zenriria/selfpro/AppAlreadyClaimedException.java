/*
 * Thrown by processClaim when the package is already among the claimed ones.
 */
package com.zenriria.selfpro;

public class AppAlreadyClaimedException extends Exception
{
}
