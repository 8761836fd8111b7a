package io.calrovo.cdk.command;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.context.conditions.MatchesMissingPropertyCondition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
) public class $InputStateFactory$Make0$Definition extends AbstractInitializableBeanDefinitionAndReference {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
      new AnnotationMetadata[] {new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Factory",
      Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
      Map.of("value", loadSingletonClassValue())), Map.of("io.micronaut.context.annotation.DefaultScope",
      Map.of("value", loadSingletonClassValue())), Map.of("io.micronaut.context.annotation.Factory",
      Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
      List.of("io.micronaut.context.annotation.Factory")), false, false), new DefaultAnnotationMetadata(
      Map.of("io.micronaut.context.annotation.Requirements", Map.of("value", new AnnotationValue[] {new AnnotationValue("io.micronaut.context.annotation.Requires",
      Map.of("missingProperty", "calrovo.connector.state.resource"), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),
      "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope",
      Map.of()), Map.of("jakarta.inject.Scope", Map.of()), Map.of("io.micronaut.context.annotation.Requirements",
      Map.of("value", new AnnotationValue[] {new AnnotationValue("io.micronaut.context.annotation.Requires",
      Map.of("missingProperty", "calrovo.connector.state.resource"), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),
      "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("jakarta.inject.Scope",
      List.of("jakarta.inject.Singleton")), false, false)});

  // Stays null unless the factory method reference fails to resolve
  private static Throwable $FAILURE;

  private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

  private static final Condition[] $PRE_CONDITIONS;

  private static final Condition[] $POST_CONDITIONS;

  static {
    try {
      $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(InputStateFactory.class,
          "make", new Argument[] {Argument.of(java.lang.String.class, "json", new DefaultAnnotationMetadata(
          Map.of("io.micronaut.context.annotation.Value", Map.of("value", "${calrovo.connector.state.json}"),
          "jakarta.annotation.Nullable", Map.of()), Map.of("jakarta.inject.Qualifier", Map.of()),
          Map.of("jakarta.inject.Qualifier", Map.of()), Map.of("io.micronaut.context.annotation.Value",
          Map.of("value", "${calrovo.connector.state.json}"), "jakarta.annotation.Nullable",
          Map.of()), Map.of("jakarta.inject.Qualifier", List.of("io.micronaut.context.annotation.Value")),
          true, false), null)}, new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Factory",
          Map.of(), "io.micronaut.context.annotation.Requirements", Map.of("value", new AnnotationValue[] {new AnnotationValue("io.micronaut.context.annotation.Requires",
          Map.of("missingProperty", "calrovo.connector.state.resource"), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),
          "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
          Map.of("value", loadSingletonClassValue()), "jakarta.inject.Scope", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
          Map.of("value", loadSingletonClassValue()), "jakarta.inject.Scope", Map.of()), Map.of("io.micronaut.context.annotation.Factory",
          Map.of(), "io.micronaut.context.annotation.Requirements", Map.of("value", new AnnotationValue[] {new AnnotationValue("io.micronaut.context.annotation.Requires",
          Map.of("missingProperty", "calrovo.connector.state.resource"), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),
          "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()), Map.of("io.micronaut.context.annotation.DefaultScope",
          List.of("io.micronaut.context.annotation.Factory"), "jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
          false, false));
    }
    catch (Throwable e) {
      $FAILURE = e;
      $CONSTRUCTOR = null;
    }
    $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"),
        false, false, true, false, false, false, false, false);
    $PRE_CONDITIONS = new Condition[] {new MatchesMissingPropertyCondition("calrovo.connector.state.resource")};
    $POST_CONDITIONS = new Condition[0];
  }

  @Override
  public Object instantiate(BeanResolutionContext resolutionContext, BeanContext beanContext) {
    // Build the state through the factory bean from the JSON state property
    Object factory = ((DefaultBeanContext) beanContext).getBean(resolutionContext, InputStateFactory.class, null);
    resolutionContext.markDependentAsFactory();
    InputState state = (InputState) inject(resolutionContext, beanContext, ((InputStateFactory) factory).make((java.lang.String) (super.getPropertyPlaceholderValueForConstructorArgument(resolutionContext, beanContext, 0, "${calrovo.connector.state.json}"))));
    return state;
  }

  @Override
  public Object inject(BeanResolutionContext resolutionContext, BeanContext beanContext, Object bean) {
    InputState state = (InputState) bean;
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

  public $InputStateFactory$Make0$Definition() {
    this(InputState.class, $CONSTRUCTOR);
  }

  protected $InputStateFactory$Make0$Definition(Class beanType,
      AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
    super(beanType, constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INFO, $PRE_CONDITIONS,
        $POST_CONDITIONS, $FAILURE);
  }

  @Override
  public BeanDefinition load() {
    return new $InputStateFactory$Make0$Definition();
  }
}
