package io.calrovo.cdk.output.sockets;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.context.conditions.MatchesPropertyCondition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class representing the implementation of the micronaut bean definition for the class
 * io.calrovo.cdk.output.sockets.SocketDataChannelResourceHolder.
 */
@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $SocketDataChannelResourceHolder$Definition extends AbstractInitializableBeanDefinitionAndReference {
  /**
   * The annotation metadata of the bean.
   */
  public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      // Class annotation metadata
      Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.medium","value","SOCKET"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.inject.Singleton",Map.of()),
      Map.of("jakarta.inject.Scope",Map.of()),
      Map.of("jakarta.inject.Scope",Map.of()),
      Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[]{new AnnotationValue<>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.data-channel.medium","value","SOCKET"),AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)}),"jakarta.inject.Singleton",Map.of()),
      Map.of("jakarta.inject.Scope",List.of("jakarta.inject.Singleton")),
      false,
      false
  );

  private static final Throwable $FAILURE;

  private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

  private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

  static {
    Throwable failure = null;
    try {
      $CONSTRUCTOR = new MethodReference(SocketDataChannelResourceHolder.class,"<init>",new Argument[]{Argument.of(List.class,"socketPaths",new DefaultAnnotationMetadata(Map.of("io.micronaut.context.annotation.Value",Map.of("value","${calrovo.connector.data-channel.socket-paths}"),"jakarta.annotation.Nonnull",Map.of()),Map.of("jakarta.inject.Qualifier",Map.of()),Map.of("jakarta.inject.Qualifier",Map.of()),Map.of("io.micronaut.context.annotation.Value",Map.of("value","${calrovo.connector.data-channel.socket-paths}"),"jakarta.annotation.Nonnull",Map.of()),Map.of("jakarta.inject.Qualifier",List.of("io.micronaut.context.annotation.Value")),true,false), Argument.of(String.class,"E")), Argument.of(SocketDataChannelFactory.class,"socketFactory",new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull",Map.of()),Map.of(),Map.of(),Map.of("jakarta.annotation.Nonnull",Map.of()),Map.of(),false,false),null)},new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull",Map.of()),Map.of(),Map.of(),Map.of("jakarta.annotation.Nonnull",Map.of()),Map.of(),false,false));
    } catch (Throwable e) {
      failure = e;
      $CONSTRUCTOR = null;
    }
    $FAILURE = failure;
    $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"),false,false,true,false,false,false,false,false);
  }

  private static final Condition[] $PRE_CONDITIONS;

  static {
    $PRE_CONDITIONS = new Condition[]{new MatchesPropertyCondition("calrovo.connector.data-channel.medium","SOCKET",null,MatchesPropertyCondition.Condition.EQUALS)};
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
    return (SocketDataChannelResourceHolder)inject($beanResolutionContext, $beanContext, new SocketDataChannelResourceHolder((List<String>)super.getPropertyPlaceholderValueForConstructorArgument($beanResolutionContext,$beanContext,0,"${calrovo.connector.data-channel.socket-paths}"), (SocketDataChannelFactory)super.getBeanForConstructorArgument($beanResolutionContext,$beanContext,1,null)));
  }

  /**
   * @param $beanResolutionContext The resolution context
   * @param $beanContext The context
   * @param $instance The bean
   * @return The injected bean
   */
  @Override
  public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
    SocketDataChannelResourceHolder $bean = (SocketDataChannelResourceHolder)$instance;
    return super.inject($beanResolutionContext,$beanContext,$bean);
  }

  /**
   * Default constructor.
   */
  public $SocketDataChannelResourceHolder$Definition() {
    this(SocketDataChannelResourceHolder.class,$CONSTRUCTOR);
  }

  protected $SocketDataChannelResourceHolder$Definition(Class<?> $type,
      MethodOrFieldReference constructor) {
    super($type,constructor,$ANNOTATION_METADATA,null,null,null,null,null,$INFO,$PRE_CONDITIONS,$POST_CONDITIONS,$FAILURE);
  }

  /**
   * AOT implementation of the {@link io.micronaut.inject.BeanDefinitionReference} interface.
   */
  @Override
  public BeanDefinition load() {
    return new $SocketDataChannelResourceHolder$Definition();
  }
}
