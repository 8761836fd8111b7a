package com.alnetro.extractor.impl;

import com.alnetro.hdfs.GlobalConfig;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * What an extractor program shares: its logging and how it fails. An extractor runs as a process
 * of the pipeline engine, which reads a failure from the exit code and the message on stderr.
 */
public class ExtractorDriver {
  public static void exitOnError(String format, Object... args) {
    System.err.println("ERROR: " + String.format(format, args));
    System.err.flush();
    System.exit(1);
  }

  public static void exitOnException(String what, Exception e) {
    System.err.println("ERROR: " + what + ": " + e);
    if (GlobalConfig.getDebugLogging()) {
      e.printStackTrace(System.err);
    }
    System.err.flush();
    System.exit(1);
  }

  /**
   * Logs to stderr, or to logFile when it is not null, at INFO with debug logging and at WARN
   * otherwise; stdout stays free for the program's result.
   */
  public static void setupLogging(boolean debugLogging, String logFile) {
    GlobalConfig.setDebugLogging(debugLogging);
    ConfigurationBuilder<BuiltConfiguration> builder =
        ConfigurationBuilderFactory.newConfigurationBuilder();
    AppenderComponentBuilder appender = logFile == null
        ? builder.newAppender("log", "Console")
            .addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR)
        : builder.newAppender("log", "File").addAttribute("fileName", logFile);
    appender.add(builder.newLayout("PatternLayout")
        .addAttribute("pattern", "%d{HH:mm:ss.SSS} %-5level %c{1} - %msg%n"));
    builder.add(appender);
    builder.add(builder.newRootLogger(debugLogging ? Level.INFO : Level.WARN)
        .add(builder.newAppenderRef("log")));
    Configurator.reconfigure(builder.build());
  }
}
