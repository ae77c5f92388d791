/*
 * Lets a screen record an app reward claim, reject a repeat with AppAlreadyClaimedException, and
 * react to that rejection.
 */
package com.zenriria.selfpro;

import com.zenriria.selfpro.datamodel.AppDetails;

public interface ClaimResolver
{
   public void processClaim(AppDetails details)
               throws AppAlreadyClaimedException;

   void appAlreadyClaimed(AppDetails details );

}
