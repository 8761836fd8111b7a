/*
 * Prints a fixed greeting to standard output when run as a program.
 */
package org.apache.kafka.connect.apigw;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
