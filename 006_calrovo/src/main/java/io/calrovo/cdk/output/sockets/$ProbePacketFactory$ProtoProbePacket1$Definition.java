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

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Optional;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $ProbePacketFactory$ProtoProbePacket1$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
      new AnnotationMetadata[]{new DefaultAnnotationMetadata(
            new LinkedHashMap(2) {
               {
                  this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
                  this.put("jakarta.inject.Singleton", Collections.emptyMap());
               }
            },
            new LinkedHashMap(2) {
               {
                  this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
                     {
                        this.put("value", singletonClassValue());
                     }
                  });
               }
            },
            new LinkedHashMap(2) {
               {
                  this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
                     {
                        this.put("value", singletonClassValue());
                     }
                  });
               }
            },
            new LinkedHashMap(2) {
               {
                  this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
                  this.put("jakarta.inject.Singleton", Collections.emptyMap());
               }
            },
            new LinkedHashMap(1) {
               {
                  this.put("io.micronaut.context.annotation.DefaultScope", Arrays.asList("io.micronaut.context.annotation.Factory"));
               }
            },
            false,
            false
         ), new DefaultAnnotationMetadata(
            new LinkedHashMap(3) {
               {
                  this.put(
                     "io.micronaut.context.annotation.Requirements", new LinkedHashMap(1) {
                        {
                           this.put("value", new AnnotationValue[]{new AnnotationValue("io.micronaut.context.annotation.Requires", new LinkedHashMap(2) {
                              {
                                 this.put("property", "calrovo.connector.data-channel.format");
                                 this.put("value", "PROTOBUF");
                              }
                           }, AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER)});
                        }
                     }
                  );
                  this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                  this.put("jakarta.inject.Singleton", Collections.emptyMap());
               }
            },
            new LinkedHashMap(1) {
               {
                  this.put("jakarta.inject.Scope", Collections.emptyMap());
               }
            },
            new LinkedHashMap(1) {
               {
                  this.put("jakarta.inject.Scope", Collections.emptyMap());
               }
            },
            new LinkedHashMap(3) {
               {
                  this.put(
                     "io.micronaut.context.annotation.Requirements", new LinkedHashMap(1) {
                        {
                           this.put(
                              "value",
                              new AnnotationValue[]{
                                 new AnnotationValue(
                                    "io.micronaut.context.annotation.Requires",
                                    new LinkedHashMap(2) {
                                       {
                                          this.put("property", "calrovo.connector.data-channel.format");
                                          this.put("value", "PROTOBUF");
                                       }
                                    },
                                    AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                 )
                              }
                           );
                        }
                     }
                  );
                  this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                  this.put("jakarta.inject.Singleton", Collections.emptyMap());
               }
            },
            new LinkedHashMap(1) {
               {
                  this.put("jakarta.inject.Scope", Arrays.asList("jakarta.inject.Singleton"));
               }
            },
            false,
            false
         )}
   );
   private static final Throwable $FAILURE_CAUSE;
   private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;
   private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INJECTION_METADATA;
   private static final Condition[] $PRE_CONDITIONS;
   private static final Condition[] $POST_CONDITIONS;

   @Override
   public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
      Object $instance = ((DefaultBeanContext)$beanContext).getBean($beanResolutionContext, ProbePacketFactory.class, null);
      $beanResolutionContext.markDependentAsFactory();
      return this.inject($beanResolutionContext, $beanContext, ((ProbePacketFactory)$instance).protoProbePacket());
   }

   @Override
   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $bean) {
      byte[] $instance = (byte[])$bean;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   // Falls back to the class name when the class can't be loaded.
   static AnnotationClassValue singletonClassValue() {
      try {
         return new AnnotationClassValue<>(Singleton.class);
      } catch (Throwable e) {
         return new AnnotationClassValue<>("jakarta.inject.Singleton");
      }
   }

   public $ProbePacketFactory$ProtoProbePacket1$Definition() {
      this(byte[].class, $CONSTRUCTOR);
   }

   protected $ProbePacketFactory$ProtoProbePacket1$Definition(Class $beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference $constructor) {
      super(
         $beanType,
         $constructor,
         $ANNOTATION_METADATA,
         null,
         null,
         null,
         null,
         null,
         $INJECTION_METADATA,
         $PRE_CONDITIONS,
         $POST_CONDITIONS,
         $FAILURE_CAUSE
      );
   }

   @Override
   public BeanDefinition load() {
      return new $ProbePacketFactory$ProtoProbePacket1$Definition();
   }

   static {
      Throwable $FAILURE = null;

      try {
         $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(
            ProbePacketFactory.class,
            "protoProbePacket",
            null,
            new DefaultAnnotationMetadata(
               new LinkedHashMap(4) {
                  {
                     this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
                     this.put(
                        "io.micronaut.context.annotation.Requirements", new LinkedHashMap(1) {
                           {
                              this.put(
                                 "value",
                                 new AnnotationValue[]{
                                    new AnnotationValue(
                                       "io.micronaut.context.annotation.Requires",
                                       new LinkedHashMap(2) {
                                          {
                                             this.put("property", "calrovo.connector.data-channel.format");
                                             this.put("value", "PROTOBUF");
                                          }
                                       },
                                       AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                    )
                                 }
                              );
                           }
                        }
                     );
                     this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                     this.put("jakarta.inject.Singleton", Collections.emptyMap());
                  }
               },
               new LinkedHashMap(2) {
                  {
                     this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
                        {
                           this.put("value", singletonClassValue());
                        }
                     });
                     this.put("jakarta.inject.Scope", Collections.emptyMap());
                  }
               },
               new LinkedHashMap(2) {
                  {
                     this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
                        {
                           this.put("value", singletonClassValue());
                        }
                     });
                     this.put("jakarta.inject.Scope", Collections.emptyMap());
                  }
               },
               new LinkedHashMap(4) {
                  {
                     this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
                     this.put(
                        "io.micronaut.context.annotation.Requirements", new LinkedHashMap(1) {
                           {
                              this.put(
                                 "value",
                                 new AnnotationValue[]{
                                    new AnnotationValue(
                                       "io.micronaut.context.annotation.Requires",
                                       new LinkedHashMap(2) {
                                          {
                                             this.put("property", "calrovo.connector.data-channel.format");
                                             this.put("value", "PROTOBUF");
                                          }
                                       },
                                       AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                    )
                                 }
                              );
                           }
                        }
                     );
                     this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                     this.put("jakarta.inject.Singleton", Collections.emptyMap());
                  }
               },
               new LinkedHashMap(2) {
                  {
                     this.put("io.micronaut.context.annotation.DefaultScope", Arrays.asList("io.micronaut.context.annotation.Factory"));
                     this.put("jakarta.inject.Scope", Arrays.asList("jakarta.inject.Singleton"));
                  }
               },
               false,
               false
            )
         );
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
      }

      $FAILURE_CAUSE = $FAILURE;
      $INJECTION_METADATA = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, true, false, false);
      $PRE_CONDITIONS = new Condition[]{
         new MatchesPropertyCondition("calrovo.connector.data-channel.format", "PROTOBUF", null, MatchesPropertyCondition.Condition.EQUALS)
      };
      $POST_CONDITIONS = new Condition[0];
   }
}
