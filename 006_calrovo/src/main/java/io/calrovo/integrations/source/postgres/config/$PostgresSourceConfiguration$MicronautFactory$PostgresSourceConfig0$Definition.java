package io.calrovo.integrations.source.postgres.config;

import io.calrovo.cdk.command.ConfigurationSpecificationSupplier;
import io.calrovo.cdk.command.SourceConfigurationFactory;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
  service = {"io.micronaut.inject.BeanDefinitionReference"}
)
public class $PostgresSourceConfiguration$MicronautFactory$PostgresSourceConfig0$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(
      new AnnotationMetadata[]{
         new DefaultAnnotationMetadata(
            Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
            Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", loadSingletonClassValue())),
            Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", loadSingletonClassValue())),
            Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
            Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")),
            false,
            false
         ),
         new DefaultAnnotationMetadata(
            Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
            Map.of("jakarta.inject.Scope", Map.of()),
            Map.of("jakarta.inject.Scope", Map.of()),
            Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
            Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
            false,
            false
         )
      }
   );
   // Set only when building the factory method metadata fails
   private static Throwable $FAILURE;
   private static MethodOrFieldReference $CONSTRUCTOR;
   private static final PrecalculatedInfo $INFO;

   public $PostgresSourceConfiguration$MicronautFactory$PostgresSourceConfig0$Definition() {
      this(PostgresSourceConfiguration.class, $CONSTRUCTOR);
   }

   protected $PostgresSourceConfiguration$MicronautFactory$PostgresSourceConfig0$Definition(
      Class beanType, MethodOrFieldReference constructor) {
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
      Object $factory = ((DefaultBeanContext)beanContext)
         .getBean(beanResolutionContext, PostgresSourceConfiguration.MicronautFactory.class, null);
      beanResolutionContext.markDependentAsFactory();
      return (PostgresSourceConfiguration)this.inject(
         beanResolutionContext,
         beanContext,
         ((PostgresSourceConfiguration.MicronautFactory)$factory)
            .postgresSourceConfig(
               (SourceConfigurationFactory)super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 0, null),
               (ConfigurationSpecificationSupplier)super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 1, null)
            )
      );
   }

   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
      PostgresSourceConfiguration $bean = (PostgresSourceConfiguration)$instance;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   public BeanDefinition load() {
      return new $PostgresSourceConfiguration$MicronautFactory$PostgresSourceConfig0$Definition();
   }

   // Falls back to the class name when the Singleton class cannot be loaded
   static AnnotationClassValue loadSingletonClassValue() {
      try {
         return new AnnotationClassValue(Singleton.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("jakarta.inject.Singleton");
      }
   }

   static {
      try {
         $CONSTRUCTOR = new MethodReference(
            PostgresSourceConfiguration.MicronautFactory.class,
            "postgresSourceConfig",
            new Argument[]{
               Argument.of(
                  SourceConfigurationFactory.class,
                  "factory",
                  new DefaultAnnotationMetadata(
                     Map.of("jakarta.annotation.Nonnull", Map.of()),
                     Map.of(),
                     Map.of(),
                     Map.of("jakarta.annotation.Nonnull", Map.of()),
                     Map.of(),
                     false,
                     false
                  ),
                  Argument.of(PostgresSourceConfigurationSpecification.class, "I"),
                  Argument.of(PostgresSourceConfiguration.class, "O")
               ),
               Argument.of(
                  ConfigurationSpecificationSupplier.class,
                  "supplier",
                  new DefaultAnnotationMetadata(
                     Map.of("jakarta.annotation.Nonnull", Map.of()),
                     Map.of(),
                     Map.of(),
                     Map.of("jakarta.annotation.Nonnull", Map.of()),
                     Map.of(),
                     false,
                     false
                  ),
                  Argument.of(PostgresSourceConfigurationSpecification.class, "T")
               )
            },
            new DefaultAnnotationMetadata(
               Map.of(
                  "io.micronaut.context.annotation.Factory",
                  Map.of(),
                  "jakarta.annotation.Nonnull",
                  Map.of(),
                  "jakarta.inject.Singleton",
                  Map.of()
               ),
               Map.of(
                  "io.micronaut.context.annotation.DefaultScope",
                  Map.of("value", loadSingletonClassValue()),
                  "jakarta.inject.Scope",
                  Map.of()
               ),
               Map.of(
                  "io.micronaut.context.annotation.DefaultScope",
                  Map.of("value", loadSingletonClassValue()),
                  "jakarta.inject.Scope",
                  Map.of()
               ),
               Map.of(
                  "io.micronaut.context.annotation.Factory",
                  Map.of(),
                  "jakarta.annotation.Nonnull",
                  Map.of(),
                  "jakarta.inject.Singleton",
                  Map.of()
               ),
               Map.of(
                  "io.micronaut.context.annotation.DefaultScope",
                  List.of("io.micronaut.context.annotation.Factory"),
                  "jakarta.inject.Scope",
                  List.of("jakarta.inject.Singleton")
               ),
               false,
               false
            )
         );
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
      }

      $INFO = new PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
   }
}
