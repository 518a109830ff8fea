/*
 * Exposes the loaded schema itself as queryable tables. At start it gathers the schema's
 * non-injected entities with their verbs and properties, plus every relationship, and registers
 * ten scan-operator factories under "Metadata." keys in a ScanOpFactoryCache. Each factory holds
 * one of those lists and builds a scan operator over it for the requested columns, and
 * createRelation hands an entity reference and column list to that cache. startInternal must run
 * before createRelation, since the cache and tuple factory are only assigned there. Which
 * entities, verbs, properties and relationships appear is fixed when startInternal runs.
 */
package com.telletix.informationservice.providers.metadata;

import com.telletix.data.addons.DataProvider;
import com.telletix.data.addons.ScanOpFactoryBase;
import com.telletix.data.addons.ScanOpFactoryCache;
import com.telletix.data.addons.TableScan;
import com.telletix.data.entity.schemamodel.IEntityType;
import com.telletix.data.entity.schemamodel.IEntityVerb;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.IRelationship;
import com.telletix.data.entity.schemamodel.ISchema;
import com.telletix.data.entity.schemamodel.ISchemaElementLookup;
import com.telletix.data.entity.schemamodel.ISettingElement;
import com.telletix.data.query.IToople;
import com.telletix.data.query.IToopleFactory;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.data.util.IterableUtils;
import com.telletix.data.util.TypeInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("metaDataProvider")
public class MetadataProvider extends DataProvider {
    /**
     * Created in startInternal and null until then, so calling createRelation earlier fails with a
     * NullPointerException.
     */
    private ScanOpFactoryCache scanOpfactory;
    /**
     * Resolved from the service host in startInternal and passed to every scan operator the cache
     * builds.
     */
    private IToopleFactory toopleFactory;

    /**
     * The property iterable is turned into an array because the factories take columns as
     * IProperty[]. In the scan operators shown, column j of that array fills field j of each row.
     */
    public Iterable<IToople> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> properties) {
        return this.scanOpfactory.makeScanOperator(this.toopleFactory, entityReference, IterableUtils.toArray(properties, IProperty.class));
    }

    /**
     * No settings are read here; all setup happens in startInternal.
     */
    protected void initializeInternal(ISchemaElementLookup<? extends ISettingElement> settings) {
    }

    public void startInternal() {
        this.toopleFactory = this.getServiceHost().getServiceType(IToopleFactory.class);
        ISchema schema = this.getServiceHost().getServiceType(ISchema.class);
        // Each list is shared by the two or more factories that scan its kind, so those tables all
        // see the same set of elements.
        List<IEntityType> availableEntities = new ArrayList();
        List<IEntityVerb> availableVerbs = new ArrayList();
        List<IProperty> availableProperties = new ArrayList();
        // Relationships are copied from the schema map's values without the injected-entity filter
        // applied to entities below.
        List<IRelationship> allRelationships = new ArrayList(schema.getRelationships().values());

        for (IEntityType entity : schema.getEntities()) {
            // Injected entities are left out. Their verbs and properties are left out too, since
            // those are only gathered from entities that pass this check.
            if (!entity.isInjected()) {
                availableEntities.add(entity);
                availableVerbs.addAll(Arrays.asList(entity.getVerbs(true)));
                availableProperties.addAll(Arrays.asList(entity.getProperties(true)));
            }
        }

        // A fresh cache is made on each start, so a second start replaces the earlier factories
        // instead of adding to them.
        this.scanOpfactory = new ScanOpFactoryCache();
        Map<String, ScanOpFactoryBase> scanOpFactories = this.scanOpfactory.getScanOpFactories();
        // Each anonymous factory passes its list to MetadataScanFactory, which keeps it in the
        // protected field entities. On every call, makeScanOp builds a new scan operator over that
        // list and the requested columns. The nine registrations that follow use the same pattern
        // with other list and operator types.
        scanOpFactories.put("Metadata.Entity", new MetadataScanFactory<EntityScanOp, IEntityType>(availableEntities) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new EntityScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.EntityMetadata", new MetadataScanFactory<EntityMetadataScanOp, IEntityType>(availableEntities) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new EntityMetadataScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.Property", new MetadataScanFactory<PropertyScanOp, IProperty>(availableProperties) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new PropertyScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.PropertyMetadata", new MetadataScanFactory<PropertyMetadataScanOp, IProperty>(availableProperties) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new PropertyMetadataScanOp(toopleFactory, columns, this.entities);
            }
        });
        // Relationships back four tables: Relationship, RelationshipMetadata, and the start and
        // target entity references.
        scanOpFactories.put("Metadata.Relationship", new MetadataScanFactory<AssociationScanOp, IRelationship>(allRelationships) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new AssociationScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.RelationshipMetadata", new MetadataScanFactory<RelationshipMetadataScanOp, IRelationship>(allRelationships) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new RelationshipMetadataScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.Verb", new MetadataScanFactory<VerbScanOp, IEntityVerb>(availableVerbs) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new VerbScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.VerbArgument", new MetadataScanFactory<VerbArgumentScanOp, IEntityVerb>(availableVerbs) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new VerbArgumentScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.RelationshipReferencesStartEntity", new MetadataScanFactory<RelationReferencesStartEntityScanOp, IRelationship>(allRelationships) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new RelationReferencesStartEntityScanOp(toopleFactory, columns, this.entities);
            }
        });
        scanOpFactories.put("Metadata.RelationshipReferencesTargetEntity", new MetadataScanFactory<RelationReferencesTargetEntityScanOp, IRelationship>(allRelationships) {
            public TableScan makeScanOp(IToopleFactory toopleFactory, IProperty[] columns) {
                return new RelationReferencesTargetEntityScanOp(toopleFactory, columns, this.entities);
            }
        });
    }

    /**
     * Throws for any entity name; the provider offers only the fixed tables registered in
     * startInternal.
     */
    public Iterable<IProperty> getEntityColumns(String entityName) {
        throw new RuntimeException("Metadata provider does not support dynamic schema generation");
    }

    public TypeInformation translateType(String type) {
        throw new RuntimeException("Not implemented");
    }
}
