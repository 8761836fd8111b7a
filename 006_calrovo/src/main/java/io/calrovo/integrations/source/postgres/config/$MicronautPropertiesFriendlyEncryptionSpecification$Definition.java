package io.calrovo.integrations.source.postgres.config;

import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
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

@Generated(
  service = {"io.micronaut.inject.BeanDefinitionReference"}
)
public class $MicronautPropertiesFriendlyEncryptionSpecification$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      Map.of(
         "io.micronaut.context.annotation.ConfigurationProperties",
         Map.of("value", "calrovo.connector.config.ssl_mode"),
         "io.micronaut.context.annotation.ConfigurationReader",
         Map.of("prefix", "calrovo.connector.config.ssl_mode", "prefixCalculated", Boolean.valueOf(true))
      ),
      Map.of(
         "io.micronaut.context.annotation.ConfigurationReader",
         Map.of("prefix", "calrovo.connector.config.ssl_mode"),
         "jakarta.inject.Scope",
         Map.of(),
         "jakarta.inject.Singleton",
         Map.of()
      ),
      Map.of(
         "io.micronaut.context.annotation.ConfigurationReader",
         Map.of("prefix", "calrovo.connector.config.ssl_mode"),
         "jakarta.inject.Scope",
         Map.of(),
         "jakarta.inject.Singleton",
         Map.of()
      ),
      Map.of(
         "io.micronaut.context.annotation.ConfigurationProperties",
         Map.of("value", "calrovo.connector.config.ssl_mode"),
         "io.micronaut.context.annotation.ConfigurationReader",
         Map.of("prefix", "calrovo.connector.config.ssl_mode", "prefixCalculated", Boolean.valueOf(true))
      ),
      Map.of(
         "io.micronaut.context.annotation.ConfigurationReader",
         List.of("io.micronaut.context.annotation.ConfigurationProperties"),
         "jakarta.inject.Scope",
         List.of("jakarta.inject.Singleton"),
         "jakarta.inject.Singleton",
         List.of("io.micronaut.context.annotation.ConfigurationProperties")
      ),
      false,
      false
   );
   // Set only when building the injection metadata fails
   private static Throwable $FAILURE;
   private static MethodOrFieldReference $CONSTRUCTOR;
   private static MethodReference[] $INJECTION_METHODS;
   private static final PrecalculatedInfo $INFO;

   public $MicronautPropertiesFriendlyEncryptionSpecification$Definition() {
      this(MicronautPropertiesFriendlyEncryptionSpecification.class, $CONSTRUCTOR);
   }

   protected $MicronautPropertiesFriendlyEncryptionSpecification$Definition(
      Class beanType, MethodOrFieldReference constructor) {
      super(
         beanType,
         constructor,
         $ANNOTATION_METADATA,
         $INJECTION_METHODS,
         null,
         null,
         null,
         null,
         $INFO,
         new Condition[0],
         new Condition[0],
         $FAILURE
      );
   }

   public boolean isEnabled(BeanContext beanContext) {
      return true;
   }

   public boolean isEnabled(BeanContext beanContext, BeanResolutionContext beanResolutionContext) {
      return true;
   }

   public Object instantiate(BeanResolutionContext beanResolutionContext, BeanContext beanContext) {
      return (MicronautPropertiesFriendlyEncryptionSpecification)this.inject(
         beanResolutionContext, beanContext, new MicronautPropertiesFriendlyEncryptionSpecification()
      );
   }

   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
      if (this.containsProperties($beanResolutionContext, $beanContext)) {
         MicronautPropertiesFriendlyEncryptionSpecification $bean = (MicronautPropertiesFriendlyEncryptionSpecification)$instance;
         if (this.containsPropertyValue(
            $beanResolutionContext, $beanContext, "calrovo.connector.config.ssl-mode.mode"
         )) {
            $bean.setMode(
               (String)super.getPropertyValueForSetter(
                  $beanResolutionContext,
                  $beanContext,
                  "setMode",
                  $INJECTION_METHODS[0].arguments[0],
                  "calrovo.connector.config.ssl-mode.mode",
                  null
               )
            );
         }

         if (this.containsPropertyValue(
            $beanResolutionContext, $beanContext, "calrovo.connector.config.ssl-mode.ssl-certificate"
         )) {
            $bean.setSslCertificate(
               (String)super.getPropertyValueForSetter(
                  $beanResolutionContext,
                  $beanContext,
                  "setSslCertificate",
                  $INJECTION_METHODS[1].arguments[0],
                  "calrovo.connector.config.ssl-mode.ssl-certificate",
                  null
               )
            );
         }
      }

      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   public BeanDefinition load() {
      return new $MicronautPropertiesFriendlyEncryptionSpecification$Definition();
   }

   static {
      try {
         $CONSTRUCTOR = new MethodReference(
            MicronautPropertiesFriendlyEncryptionSpecification.class,
            "<init>",
            null,
            new DefaultAnnotationMetadata(
               Map.of("jakarta.annotation.Nonnull", Map.of()),
               Map.of(),
               Map.of(),
               Map.of("jakarta.annotation.Nonnull", Map.of()),
               Map.of(),
               false,
               false
            )
         );
         $INJECTION_METHODS = new MethodReference[]{
            new MethodReference(
               MicronautPropertiesFriendlyEncryptionSpecification.class,
               "setMode",
               new Argument[]{
                  Argument.of(
                     String.class,
                     "<set-?>",
                     new DefaultAnnotationMetadata(
                        Map.of(
                           "io.micronaut.context.annotation.PropertySource",
                           Map.of(
                              "value",
                              new AnnotationValue[]{
                                 new AnnotationValue(
                                    "io.micronaut.context.annotation.Property",
                                    Map.of("name", "calrovo.connector.config.ssl-mode.mode"),
                                    AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                 )
                              }
                           ),
                           "jakarta.annotation.Nonnull",
                           Map.of()
                        ),
                        Map.of(),
                        Map.of(),
                        Map.of(
                           "io.micronaut.context.annotation.PropertySource",
                           Map.of(
                              "value",
                              new AnnotationValue[]{
                                 new AnnotationValue(
                                    "io.micronaut.context.annotation.Property",
                                    Map.of("name", "calrovo.connector.config.ssl-mode.mode"),
                                    AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                 )
                              }
                           ),
                           "jakarta.annotation.Nonnull",
                           Map.of()
                        ),
                        Map.of(),
                        false,
                        false
                     ),
                     null
                  )
               },
               new DefaultAnnotationMetadata(
                  Map.of(
                     "io.micronaut.context.annotation.PropertySource",
                     Map.of(
                        "value",
                        new AnnotationValue[]{
                           new AnnotationValue(
                              "io.micronaut.context.annotation.Property",
                              Map.of("name", "calrovo.connector.config.ssl-mode.mode"),
                              AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                           )
                        }
                     ),
                     "jakarta.annotation.Nonnull",
                     Map.of()
                  ),
                  Map.of(),
                  Map.of(),
                  Map.of(
                     "io.micronaut.context.annotation.PropertySource",
                     Map.of(
                        "value",
                        new AnnotationValue[]{
                           new AnnotationValue(
                              "io.micronaut.context.annotation.Property",
                              Map.of("name", "calrovo.connector.config.ssl-mode.mode"),
                              AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                           )
                        }
                     ),
                     "jakarta.annotation.Nonnull",
                     Map.of()
                  ),
                  Map.of(),
                  false,
                  false
               )
            ),
            new MethodReference(
               MicronautPropertiesFriendlyEncryptionSpecification.class,
               "setSslCertificate",
               new Argument[]{
                  Argument.of(
                     String.class,
                     "<set-?>",
                     new DefaultAnnotationMetadata(
                        Map.of(
                           "io.micronaut.context.annotation.PropertySource",
                           Map.of(
                              "value",
                              new AnnotationValue[]{
                                 new AnnotationValue(
                                    "io.micronaut.context.annotation.Property",
                                    Map.of("name", "calrovo.connector.config.ssl-mode.ssl-certificate"),
                                    AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                 )
                              }
                           ),
                           "jakarta.annotation.Nullable",
                           Map.of()
                        ),
                        Map.of(),
                        Map.of(),
                        Map.of(
                           "io.micronaut.context.annotation.PropertySource",
                           Map.of(
                              "value",
                              new AnnotationValue[]{
                                 new AnnotationValue(
                                    "io.micronaut.context.annotation.Property",
                                    Map.of("name", "calrovo.connector.config.ssl-mode.ssl-certificate"),
                                    AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                                 )
                              }
                           ),
                           "jakarta.annotation.Nullable",
                           Map.of()
                        ),
                        Map.of(),
                        false,
                        false
                     ),
                     null
                  )
               },
               new DefaultAnnotationMetadata(
                  Map.of(
                     "io.micronaut.context.annotation.PropertySource",
                     Map.of(
                        "value",
                        new AnnotationValue[]{
                           new AnnotationValue(
                              "io.micronaut.context.annotation.Property",
                              Map.of("name", "calrovo.connector.config.ssl-mode.ssl-certificate"),
                              AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                           )
                        }
                     ),
                     "jakarta.annotation.Nullable",
                     Map.of()
                  ),
                  Map.of(),
                  Map.of(),
                  Map.of(
                     "io.micronaut.context.annotation.PropertySource",
                     Map.of(
                        "value",
                        new AnnotationValue[]{
                           new AnnotationValue(
                              "io.micronaut.context.annotation.Property",
                              Map.of("name", "calrovo.connector.config.ssl-mode.ssl-certificate"),
                              AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
                           )
                        }
                     ),
                     "jakarta.annotation.Nullable",
                     Map.of()
                  ),
                  Map.of(),
                  false,
                  false
               )
            )
         };
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
         $INJECTION_METHODS = null;
      }

      $INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, true, false, false, false);
   }
}
