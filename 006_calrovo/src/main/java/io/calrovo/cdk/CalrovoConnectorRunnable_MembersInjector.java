/*
 * Fills the injectable fields of an already-constructed CalrovoConnectorRunnable through the
 * Dagger MembersInjector interface. The three providers are captured once, through the constructor
 * or create, and on each injectMembers call one value is taken from each and written straight into
 * the instance. The work is done by public static per-field setters, which can also be called on
 * their own without an injector.
 */
package io.calrovo.cdk;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import io.calrovo.cdk.output.ExceptionHandler;
import io.calrovo.cdk.output.OutputConsumer;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CalrovoConnectorRunnable_MembersInjector implements MembersInjector<CalrovoConnectorRunnable> {
  // Its get yields a jakarta Provider rather than an Operation, and that provider is stored as-is,
  // so the runnable holds a way to ask for an Operation and not an Operation itself.
  private final Provider<jakarta.inject.Provider<Operation>> operationProvider;

  private final Provider<OutputConsumer> outputConsumerProvider;

  private final Provider<ExceptionHandler> exceptionHandlerProvider;

  public CalrovoConnectorRunnable_MembersInjector(
      Provider<jakarta.inject.Provider<Operation>> operationProvider,
      Provider<OutputConsumer> outputConsumerProvider,
      Provider<ExceptionHandler> exceptionHandlerProvider) {
    this.operationProvider = operationProvider;
    this.outputConsumerProvider = outputConsumerProvider;
    this.exceptionHandlerProvider = exceptionHandlerProvider;
  }

  public static MembersInjector<CalrovoConnectorRunnable> create(
      Provider<jakarta.inject.Provider<Operation>> operationProvider,
      Provider<OutputConsumer> outputConsumerProvider,
      Provider<ExceptionHandler> exceptionHandlerProvider) {
    return new CalrovoConnectorRunnable_MembersInjector(operationProvider, outputConsumerProvider, exceptionHandlerProvider);
  }

  @Override
  public void injectMembers(CalrovoConnectorRunnable instance) {
    // Calls get once on each provider, in the order operation, output consumer, exception handler,
    // and overwrites the matching field. Calling this again on the same instance replaces all
    // three values.
    injectOperationProvider(instance, operationProvider.get());
    injectOutputConsumer(instance, outputConsumerProvider.get());
    injectExceptionHandler(instance, exceptionHandlerProvider.get());
  }

  // The assignment goes directly into the field, so the field on CalrovoConnectorRunnable must not
  // be private for this same-package code to compile.
  @InjectedFieldSignature("io.calrovo.cdk.CalrovoConnectorRunnable.operationProvider")
  public static void injectOperationProvider(CalrovoConnectorRunnable instance,
      jakarta.inject.Provider<Operation> operationProvider) {
    instance.operationProvider = operationProvider;
  }

  @InjectedFieldSignature("io.calrovo.cdk.CalrovoConnectorRunnable.outputConsumer")
  public static void injectOutputConsumer(CalrovoConnectorRunnable instance,
      OutputConsumer outputConsumer) {
    instance.outputConsumer = outputConsumer;
  }

  @InjectedFieldSignature("io.calrovo.cdk.CalrovoConnectorRunnable.exceptionHandler")
  public static void injectExceptionHandler(CalrovoConnectorRunnable instance,
      ExceptionHandler exceptionHandler) {
    instance.exceptionHandler = exceptionHandler;
  }
}
