package sun.server.http;

import java.io.IOException;

/** This class indicates that the request string
 *  is of an illegal form 
 *  
 *
 */
public class InvalidRequestException extends IOException 
{
        /**
 	* Constructs an InvalidRequestException with no detail message.
        */
        public InvalidRequestException () 
        {
          super ();
        }  

        /**
         * Constructs an InvalidRequestException with the specified 
         * detail message. 
         * A detail message is a String that describes
         * this particular exception.
         * @param s the String containing a detail message
         */
	public InvalidRequestException (String s) 
	{
            // Because this is an IOException, it passes through the throws clause of service
            // without being wrapped.
            super (s);
	}
}
