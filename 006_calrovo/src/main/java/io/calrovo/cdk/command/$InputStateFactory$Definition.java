package io.calrovo.cdk.command;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
) public class $InputStateFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Factory",
      Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
      Map.of("value", loadSingletonClassValue())), Map.of("io.micronaut.context.annotation.DefaultScope",
      Map.of("value", loadSingletonClassValue())), Map.of("io.micronaut.context.annotation.Factory",
      Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
      List.of("io.micronaut.context.annotation.Factory")), false, false);

  private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  // Stays null unless the constructor reference fails to resolve
  private static Throwable $FAILURE;

  private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

  static {
    try {
      $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(InputStateFactory.class,
          "<init>", null, new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()),
          Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false));
    }
    catch (Throwable e) {
      $FAILURE = e;
      $CONSTRUCTOR = null;
    }
    $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.empty(), false,
        false, true, false, false, false, false, false);
  }

  @Override
  public Object instantiate(BeanResolutionContext resolutionContext, BeanContext beanContext) {
    InputStateFactory factory = (InputStateFactory) inject(resolutionContext, beanContext, new InputStateFactory());
    return factory;
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
    InputStateFactory factory = (InputStateFactory) bean;
    return super.inject(resolutionContext,beanContext,bean);
  }

  static AnnotationClassValue loadSingletonClassValue() {
    try {
      return new AnnotationClassValue(Singleton.class);
    }
    catch (Throwable e) {
      return new AnnotationClassValue("jakarta.inject.Singleton");
    }
  }

  public $InputStateFactory$Definition() {
    this(InputStateFactory.class, $CONSTRUCTOR);
  }

  protected $InputStateFactory$Definition(Class beanType,
      AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
    super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, new Condition[0],
        new Condition[0], $FAILURE);
  }

  @Override
  public BeanDefinition load() {
    return new $InputStateFactory$Definition();
  }

  @Override
  public boolean isEnabled(BeanContext beanContext) {
    return true;
  }

  @Override
  public boolean isEnabled(BeanContext beanContext, BeanResolutionContext resolutionContext) {
    return true;
  }
}
