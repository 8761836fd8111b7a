package io.calrovo.cdk.output.sockets;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.context.conditions.MatchesPropertyCondition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class representing the implementation of the micronaut bean definition for the method
 * io.calrovo.cdk.output.sockets.ProbePacketFactory#simpleProbePacket.
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $ProbePacketFactory$SimpleProbePacket0$Definition extends AbstractInitializableBeanDefinitionAndReference<byte[]> {
  /**
   * The annotation metadata of the bean.
   */
  public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
      new AnnotationMetadata[]{
          // Factory class annotation metadata
          new DefaultAnnotationMetadata(
              Map.of("io.micronaut.context.annotation.Factory", Map.of(),"jakarta.inject.Singleton",Map.of()),
              Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0())),
              Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0())),
              Map.of("io.micronaut.context.annotation.Factory", Map.of(),"jakarta.inject.Singleton",Map.of()),
              Map.of("io.micronaut.context.annotation.DefaultScope",List.of("io.micronaut.context.annotation.Factory")),
              false,
              false
          ),
          // Method level annotation metadata
          new DefaultAnnotationMetadata(
              Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.format","value","JSONL"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of()),
              Map.of("jakarta.inject.Scope",Map.of()),
              Map.of("jakarta.inject.Scope",Map.of()),
              Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.format","value","JSONL"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of()),
              Map.of("jakarta.inject.Scope",List.of("jakarta.inject.Singleton")),
              false,
              false
          )
      }
  );

  private static final Throwable $FAILURE;

  private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

  static {
    Throwable failure = null;
    try {
      $CONSTRUCTOR = new MethodReference(ProbePacketFactory.class,"simpleProbePacket",null,new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Factory", Map.of(),"io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.format","value","JSONL"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of()),Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()),"jakarta.inject.Scope",Map.of()),Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()),"jakarta.inject.Scope",Map.of()),Map.of("io.micronaut.context.annotation.Factory", Map.of(),"io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.format","value","JSONL"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of()),Map.of("io.micronaut.context.annotation.DefaultScope",List.of("io.micronaut.context.annotation.Factory"),"jakarta.inject.Scope",List.of("jakarta.inject.Singleton")),false,false));
    } catch (Throwable e) {
      failure = e;
      $CONSTRUCTOR = null;
    }
    $FAILURE = failure;
    $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"),false,false,true,false,false,true,false,false);
  }

  private static final Condition[] $PRE_CONDITIONS;

  static {
    $PRE_CONDITIONS = new Condition[]{new MatchesPropertyCondition("calrovo.connector.data-channel.format","JSONL",null,MatchesPropertyCondition.Condition.EQUALS)};
  }

  private static final Condition[] $POST_CONDITIONS;

  static {
    $POST_CONDITIONS = new Condition[0];
  }

  /**
   * @param $beanResolutionContext The resolution context
   * @param $beanContext The context
   * @return The bean
   */
  @Override
  public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
    Object $bean = ((DefaultBeanContext)$beanContext).getBean($beanResolutionContext, ProbePacketFactory.class, null);
    $beanResolutionContext.markDependentAsFactory();
    return (byte[])inject($beanResolutionContext, $beanContext, ((ProbePacketFactory)$bean).simpleProbePacket());
  }

  /**
   * @param $beanResolutionContext The resolution context
   * @param $beanContext The context
   * @param $instance The bean
   * @return The injected bean
   */
  @Override
  public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
    byte[] $bean = (byte[])$instance;
    return super.inject($beanResolutionContext,$beanContext,$bean);
  }

  static AnnotationClassValue $micronaut_load_class_value_0() {
    try {
      return new AnnotationClassValue(Singleton.class);
    } catch (Throwable e) {
      return new AnnotationClassValue("jakarta.inject.Singleton");
    }
  }

  /**
   * Default constructor.
   */
  public $ProbePacketFactory$SimpleProbePacket0$Definition() {
    this(byte[].class,$CONSTRUCTOR);
  }

  protected $ProbePacketFactory$SimpleProbePacket0$Definition(Class $type,
      MethodOrFieldReference constructor) {
    super($type,constructor,$ANNOTATION_METADATA,null,null,null,null,null,$INFO,$PRE_CONDITIONS,$POST_CONDITIONS,$FAILURE);
  }

  /**
   * AOT implementation of the {@link io.micronaut.inject.BeanDefinitionReference} interface.
   */
  @Override
  public BeanDefinition load() {
    return new $ProbePacketFactory$SimpleProbePacket0$Definition();
  }
}
