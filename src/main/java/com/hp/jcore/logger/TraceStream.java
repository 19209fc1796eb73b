/*
 * Turns text printed through this PrintStream into calls on a Tracer at one fixed severity, one
 * trace call per print or println. No line separator is added, and the wrapped output stream is
 * not written by these overrides.
 */
package com.hp.jcore.logger;

import java.io.OutputStream;
import java.io.PrintStream;

public class TraceStream extends PrintStream
{
  public TraceStream(Tracer t, int level, OutputStream out)
  {
    super(out);
    this.level = level;
    this.t = t;
  }

  @Override
  public void flush()
  {
    // Writes out the tracer's held text rather than flushing the wrapped stream.
    t.flush();
  }

  @Override
  public void println(String s)
  {
    t.trace(level, s);
  }

  @Override
  public void println(char[] data)
  {
    String s = new String(data);
    t.trace(level, s);
  }

  @Override
  public void println(char x)
  {
    String s = new String(x + "");
    t.trace(level, s);
  }

  @Override
  public void print(char[] data)
  {
    String s = new String(data);
    t.trace(level, s);
  }

  @Override
  public void print(String s)
  {
    t.trace(level, s);
  }

  @Override
  public void print(Object o)
  {
    // A null object throws NullPointerException from toString().
    t.trace(level, o.toString());
  }

  @Override
  public void println(Object o)
  {
    t.trace(level, o.toString());
  }

  Tracer t = null;
  int level;
}
