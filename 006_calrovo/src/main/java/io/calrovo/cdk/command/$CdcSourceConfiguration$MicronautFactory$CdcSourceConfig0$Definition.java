package io.calrovo.cdk.command;

import io.micronaut.context.AbstractInitializableBeanDefinition;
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

/**
 * $CdcSourceConfiguration$MicronautFactory$CdcSourceConfig0$Definition is the [BeanDefinition]
 * implementation for the [CdcSourceConfiguration] type.
 *
 * <p>Class: [io.calrovo.cdk.command.CdcSourceConfiguration.MicronautFactory] Produced by method:
 * io.calrovo.cdk.command.CdcSourceConfiguration.MicronautFactory.cdcSourceConfig()
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $CdcSourceConfiguration$MicronautFactory$CdcSourceConfig0$Definition
        extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA =
            new AnnotationMetadataHierarchy(
                    new AnnotationMetadata[] {
                        new DefaultAnnotationMetadata(
                                Map.of(
                                        "io.micronaut.context.annotation.Factory",
                                        Map.of(),
                                        "jakarta.inject.Singleton",
                                        Map.of()),
                                Map.of(
                                        "io.micronaut.context.annotation.DefaultScope",
                                        Map.of("value", loadSingletonClassValue())),
                                Map.of(
                                        "io.micronaut.context.annotation.DefaultScope",
                                        Map.of("value", loadSingletonClassValue())),
                                Map.of(
                                        "io.micronaut.context.annotation.Factory",
                                        Map.of(),
                                        "jakarta.inject.Singleton",
                                        Map.of()),
                                Map.of(
                                        "io.micronaut.context.annotation.DefaultScope",
                                        List.of("io.micronaut.context.annotation.Factory")),
                                false,
                                false),
                        new DefaultAnnotationMetadata(
                                Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
                                Map.of("jakarta.inject.Scope", Map.of()),
                                Map.of("jakarta.inject.Scope", Map.of()),
                                Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
                                Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
                                false,
                                false)
                    });

    private static Throwable FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo INFO;

    static {
        try {
            CONSTRUCTOR =
                    new AbstractInitializableBeanDefinition.MethodReference(
                            CdcSourceConfiguration.MicronautFactory.class,
                            "cdcSourceConfig",
                            new Argument[] {
                                Argument.of(
                                        ConfigurationSpecificationSupplier.class,
                                        "pojoSupplier",
                                        new DefaultAnnotationMetadata(
                                                Map.of("jakarta.annotation.Nonnull", Map.of()),
                                                Map.of(),
                                                Map.of(),
                                                Map.of("jakarta.annotation.Nonnull", Map.of()),
                                                Map.of(),
                                                false,
                                                false),
                                        Argument.ofTypeVariable(ConfigurationSpecification.class, "T", "I")),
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
                                                false),
                                        Argument.ofTypeVariable(ConfigurationSpecification.class, "I"),
                                        Argument.ofTypeVariable(CdcSourceConfiguration.class, "O"))
                            },
                            new DefaultAnnotationMetadata(
                                    Map.of(
                                            "io.micronaut.context.annotation.Factory",
                                            Map.of(),
                                            "jakarta.annotation.Nonnull",
                                            Map.of(),
                                            "jakarta.inject.Singleton",
                                            Map.of()),
                                    Map.of(
                                            "io.micronaut.context.annotation.DefaultScope",
                                            Map.of("value", loadSingletonClassValue()),
                                            "jakarta.inject.Scope",
                                            Map.of()),
                                    Map.of(
                                            "io.micronaut.context.annotation.DefaultScope",
                                            Map.of("value", loadSingletonClassValue()),
                                            "jakarta.inject.Scope",
                                            Map.of()),
                                    Map.of(
                                            "io.micronaut.context.annotation.Factory",
                                            Map.of(),
                                            "jakarta.annotation.Nonnull",
                                            Map.of(),
                                            "jakarta.inject.Singleton",
                                            Map.of()),
                                    Map.of(
                                            "io.micronaut.context.annotation.DefaultScope",
                                            List.of("io.micronaut.context.annotation.Factory"),
                                            "jakarta.inject.Scope",
                                            List.of("jakarta.inject.Singleton")),
                                    false,
                                    false));
        } catch (Throwable e) {
            FAILURE = e;

            CONSTRUCTOR = null;
        }

        INFO =
                new AbstractInitializableBeanDefinition.PrecalculatedInfo(
                        Optional.of("jakarta.inject.Singleton"),
                        false,
                        false,
                        true,
                        false,
                        false,
                        false,
                        false,
                        false);
    }

    @Override
    public Object instantiate(
            BeanResolutionContext resolutionContext, BeanContext context) {
        final DefaultBeanContext defaultContext = (DefaultBeanContext)context;

        var factory =
                defaultContext.getBean(
                        resolutionContext,
                        CdcSourceConfiguration.MicronautFactory.class,
                        null);
        resolutionContext.markDependentAsFactory();

        var bean =
                ((CdcSourceConfiguration.MicronautFactory)factory)
                        .cdcSourceConfig(
                                (ConfigurationSpecificationSupplier)
                                        super.getBeanForConstructorArgument(
                                                resolutionContext, context, 0, null),
                                (SourceConfigurationFactory)
                                        super.getBeanForConstructorArgument(
                                                resolutionContext, context, 1, null));
        return this.inject(resolutionContext, context, bean);
    }

    @Override
    public Object inject(
            BeanResolutionContext resolutionContext,
            BeanContext context,
            Object bean) {

        // No injections are needed for this bean definition.

        final CdcSourceConfiguration cast = (CdcSourceConfiguration)bean;

        return super.inject(resolutionContext, context, bean);
    }

    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadSingletonClassValue() {
        try {
            return new AnnotationClassValue(Singleton.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("jakarta.inject.Singleton");
        }
    }

    public $CdcSourceConfiguration$MicronautFactory$CdcSourceConfig0$Definition() {
        this(CdcSourceConfiguration.class, CONSTRUCTOR);
    }

    protected $CdcSourceConfiguration$MicronautFactory$CdcSourceConfig0$Definition(
            Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(
                beanType,
                constructor,
                $ANNOTATION_METADATA,
                null,
                null,
                null,
                null,
                null,
                INFO,
                new Condition[0],
                new Condition[0],
                FAILURE);
    }

    @Override
    public BeanDefinition load() {
        return new $CdcSourceConfiguration$MicronautFactory$CdcSourceConfig0$Definition();
    }

    @Override
    public boolean isEnabled(BeanContext context) {
        return true;
    }

    @Override
    public boolean isEnabled(
            BeanContext context, BeanResolutionContext resolutionContext) {
        return true;
    }
}
