/*
 * Mutable package-private pair of long values, start and end, both starting at 0.
 */
package cn.elvetro.manga.util;

class LongPair
{
  long start = 0L;
  long end = 0L;
}
