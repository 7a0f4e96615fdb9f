/*
 * Declares an empty package-private abstract base that Hex extends.
 */
package app.util;

abstract class BaseCodec
{

}
