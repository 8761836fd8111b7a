package io.calrovo.cdk;

import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.context.conditions.MatchesNotEnvironmentCondition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Injection bean definition for {@link ClockFactory#system()}.
 * 	Requires a singleton of type {@link io.calrovo.cdk.ClockFactory}.
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $ClockFactory$System0$Definition extends AbstractInitializableBeanDefinitionAndReference {
  public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
  		new DefaultAnnotationMetadata(
  				Map.of(
  						"io.micronaut.context.annotation.Factory", Map.of(
  						),
  						"jakarta.inject.Singleton", Map.of(
  						)
  				)
  				,Map.of(
  						"io.micronaut.context.annotation.DefaultScope", Map.of(
  								"value", singletonClassValue())
  						
  						
  						)
  				,Map.of(
  						"io.micronaut.context.annotation.DefaultScope", Map.of(
  								"value", singletonClassValue())
  						
  						)
  				,Map.of(
  						"io.micronaut.context.annotation.Factory", Map.of(
  						),
  						"jakarta.inject.Singleton", Map.of(
  						)
  				)
  				,Map.of(
  						"io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")
  						)
  				,false
  				,false
  				)
  		
  		,new DefaultAnnotationMetadata(
  				Map.of(
  						"io.micronaut.context.annotation.Requirements", Map.of(
  								"value", new AnnotationValue[] {
  								new AnnotationValue(
  								"io.micronaut.context.annotation.Requires", Map.of(
  										"notEnv", new String[] {
  										"test"
  										}
  								), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
  								)
  								, 
  								}
  						),
  						"jakarta.annotation.Nonnull", Map.of(
  						),
  						"jakarta.inject.Singleton", Map.of(
  						)
  				)
  				,Map.of(
  						"jakarta.inject.Scope", Map.of(
  						)
  						)
  				,
  				Map.of(
  						"jakarta.inject.Scope", Map.of(
  						)
  				)
  				,Map.of(
  						"io.micronaut.context.annotation.Requirements", Map.of(
  								"value", new AnnotationValue[] {
  								new AnnotationValue(
  								"io.micronaut.context.annotation.Requires", Map.of(
  										"notEnv", new String[] {
  										"test"
  										}
  								), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
  								)
  								, 
  								}
  						),
  						"jakarta.annotation.Nonnull", Map.of(
  						),
  						"jakarta.inject.Singleton", Map.of(
  						)
  				)
  				,Map.of(
  						"jakarta.inject.Scope", List.of("jakarta.inject.Singleton")
  						)
  				,false
  				,false
  				)
  		)
  ;
  
  private static final Throwable $FAILURE;
  private static MethodOrFieldReference $CONSTRUCTOR;
  private static final PrecalculatedInfo $INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
  
  private static final Condition[] $PRE_CONDITIONS = new Condition[] {
      new MatchesNotEnvironmentCondition(new String[] {"test"}),
  };
  
  private static final Condition[] $POST_CONDITIONS = new Condition[] {
  };
  
  @Override
  public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
    io.calrovo.cdk.ClockFactory $bean = (io.calrovo.cdk.ClockFactory) ((DefaultBeanContext) $beanContext).getBean($beanResolutionContext, ClockFactory.class, null);
    $beanResolutionContext.markDependentAsFactory();
    Clock $instance = (Clock) $bean.system();
    
    return inject($beanResolutionContext, $beanContext, $instance);
  }
  @Override
  public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {    final Clock bean = (Clock) $instance;
    
    return super.inject($beanResolutionContext, $beanContext, $instance);
  }
  
  static AnnotationClassValue singletonClassValue() {
    try {
      return new AnnotationClassValue(Singleton.class);
    } catch (Throwable $error) {
      return new AnnotationClassValue<>("jakarta.inject.Singleton");
    }
  }
  
  
  static {
    Throwable errorCause = null;
    
    try {
      
      MethodReference $FACTORY_METHOD$1 = new MethodReference(
          ClockFactory.class, 
      
          "system", 
          null, 
      
      new DefaultAnnotationMetadata(
              Map.of(
                  "io.micronaut.context.annotation.Factory", Map.of(
                  ),
                  "io.micronaut.context.annotation.Requirements", Map.of(
                          "value", new AnnotationValue[] {
                                  new AnnotationValue(
                                      "io.micronaut.context.annotation.Requires", Map.of(
                                          "notEnv", new String[] {
                                            "test"
                                        }
                                      ), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                  )
                                  , 
                          }
                  ),
                  "jakarta.annotation.Nonnull", Map.of(
                  ),
                  "jakarta.inject.Singleton", Map.of(
                  )
              ),
              Map.of(
                  "io.micronaut.context.annotation.DefaultScope", Map.of(
                    "value", singletonClassValue()
                  ),
                  "jakarta.inject.Scope", Map.of(
                  )
                  )
              ,
              Map.of(
                  "io.micronaut.context.annotation.DefaultScope", Map.of(
                    "value", singletonClassValue()
                  ),
                  "jakarta.inject.Scope", Map.of(
                  )
              ),
              Map.of(
                  "io.micronaut.context.annotation.Factory", Map.of(
                  ),
                  "io.micronaut.context.annotation.Requirements", Map.of(
                          "value", new AnnotationValue[] {
                                  new AnnotationValue(
                                      "io.micronaut.context.annotation.Requires", Map.of(
                                          "notEnv", new String[] {
                                            "test"
                                        }
                                      ), AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                  )
                                  , 
                          }
                  ),
                  "jakarta.annotation.Nonnull", Map.of(
                  ),
                  "jakarta.inject.Singleton", Map.of(
                  )
              ),
              Map.of(
                  "io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory"),
                  "jakarta.inject.Scope", List.of("jakarta.inject.Singleton")
              )
              ,false
              ,false
        )
      );
    $CONSTRUCTOR = $FACTORY_METHOD$1;
      
      
    } catch (Throwable e) {
      $CONSTRUCTOR = null;
        errorCause = e;
    }
    
    $FAILURE = errorCause;
    
  }
  
  public $ClockFactory$System0$Definition() {
    this(Clock.class, $CONSTRUCTOR);
  }
  
  protected $ClockFactory$System0$Definition(Class beanType, MethodOrFieldReference constructor) {
    super(
      beanType,
      constructor,
      $ANNOTATION_METADATA,
      null,
      null,
      null,
      null,
      null,
      $INFO,
      $PRE_CONDITIONS,
      $POST_CONDITIONS,
      $FAILURE
    );
    
  }
  
  
  
  
  @Override
  public BeanDefinition load() {
    return new $ClockFactory$System0$Definition();
  }
}
