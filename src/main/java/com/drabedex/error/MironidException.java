package com.drabedex.error;

/**
 * Indicates an error during interaction with Drabedex deamon server.
 */
class MironidException extends Exception
{

   /**
    * Package-private and extending Exception directly, so handlers for DrabedexException do not
    * catch it.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Instantiate this exception with an error message.
    * 
    * @param message
    *           error message.
    */
   public MironidException( String message )
   {
      super( message );
   }

}
