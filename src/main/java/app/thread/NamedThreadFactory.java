/*
 * Creates threads through the JDK default factory, keeping its settings, and puts the given prefix
 * and a space before each default name, so prefix "rx" gives names like "rx pool-1-thread-1".
 */
package app.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory
{
  private final String prefix;

  private final ThreadFactory delegate;

  public NamedThreadFactory(String name)
  {
    prefix = name;

    delegate = Executors.defaultThreadFactory();
  }

  @Override
  public final Thread newThread(final Runnable runnable)
  {
    final Thread result = delegate.newThread(runnable);

    result.setName(new StringBuilder(String.valueOf(prefix))
                       .append(' ')
                       .append(result.getName())
                       .toString());

    return result;
  }
}
