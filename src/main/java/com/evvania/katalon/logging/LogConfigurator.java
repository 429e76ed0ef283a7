package com.evvania.katalon.logging;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.joran.spi.JoranException;

/**
 * Configures logback for the program and keeps the console quiet: only the program's own code writes to
 * standard error, and console log lines carry no stack traces (the log file keeps them).
 */
public class LogConfigurator {

    public static final String LOG_DIR_PROPERTY = "logDir";

    private static final String KS_PACKAGE = "com.evvania.katalon.";

    private static final String NO_EXCEPTION = "%nopex";

    /**
     * The bundle keeps its logging files in config/, off the class path, so that logback's own
     * configuration at first use does not take them before the log folder is known.
     */
    private static final String CONFIG_FOLDER = "config/";

    /**
     * The named file of this bundle's config folder, as a file on disk.
     */
    public static File getConfigFile(String fileName) throws IOException {
        URL entry = FrameworkUtil.getBundle(LogConfigurator.class).getEntry(CONFIG_FOLDER + fileName);
        if (entry == null) {
            throw new IOException("No " + fileName + " in the bundle");
        }
        return new File(FileLocator.toFileURL(entry).getPath());
    }

    /**
     * Replaces the logging configuration with the given file's. The log folder ({@code ${logDir}}) is the
     * workspace's metadata folder unless the properties name another; each property is a variable of the file.
     */
    public static void initialize(File configFile, Map<String, String> properties) throws JoranException {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        context.putProperty(LOG_DIR_PROPERTY, Platform.getLogFileLocation().removeLastSegments(1).toOSString());
        if (properties != null) {
            properties.forEach(context::putProperty);
        }
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(configFile);
    }

    public static void muteNonKsStderr() {
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                if (isWrittenByKs()) {
                    stderr.write(bytes, offset, length);
                }
            }

            @Override
            public void flush() {
                stderr.flush();
            }
        }, true));
    }

    private static boolean isWrittenByKs() {
        return StackWalker.getInstance()
                .walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                        .filter(name -> !name.startsWith(LogConfigurator.class.getName()))
                        .anyMatch(name -> name.startsWith(KS_PACKAGE)));
    }

    public static void muteStackTraceInConsole() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (Logger logger : context.getLoggerList()) {
            logger.iteratorForAppenders().forEachRemaining(appender -> {
                if (appender instanceof ConsoleAppender<ILoggingEvent> console
                        && console.getEncoder() instanceof PatternLayoutEncoder encoder
                        && !encoder.getPattern().contains(NO_EXCEPTION)) {
                    PatternLayoutEncoder muted = new PatternLayoutEncoder();
                    muted.setContext(context);
                    muted.setPattern(encoder.getPattern() + NO_EXCEPTION);
                    muted.start();
                    console.stop();
                    console.setEncoder(muted);
                    console.start();
                }
            });
        }
    }
}
