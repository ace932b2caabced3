/*
 * Supplies NodeLocationModel instances, either from a static registry keyed by id or built fresh
 * from a location stream's header.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.IntObjectMap;
import com.drabenix.xquery.metadata.location.DirectStreamCharacterOffset;
import com.drabenix.xquery.metadata.location.LogicalNodeOffset;
import com.drabenix.xquery.tlx.streaming.JNodeLocationStream;

public class NodeLocationModelFactory
{
    /**
     * Holds one model per registered id; lookups hand out these stored instances to every caller.
     */
    private static final IntObjectMap MODELS = new IntObjectMap();

    static
    {
        MODELS.put(DirectStreamCharacterOffset.ID, new DiscreteNodeLocationModel());
        MODELS.put(LogicalNodeOffset.ID, new DiscreteNodeLocationModel());
    }
    // Initialized after the models are registered
    private static final NodeLocationModel DEFAULT_MODEL = (NodeLocationModel)MODELS.get(DirectStreamCharacterOffset.ID);


    public static NodeLocationModel getLocationModel(int id)
    {
        NodeLocationModel model = (NodeLocationModel)MODELS.get(id);
        if (model == null)
        {
            // Unregistered ids fall back to the default model, and that model's id is left as it
            // was.
            model = DEFAULT_MODEL;
        }
        else
        {
            // setId changes the registry's instance, so every holder of that model sees the new
            // id.
            model.setId(id);
        }
        return model;
    }

    public static NodeLocationModel getLocationModel(JNodeLocationStream locationStream) throws TLException
    {
        assert locationStream != null : "NodeLocationModelFactory::getLocationModel(): locationStream is null.";
        NodeLocationModel model = null;
        int header = locationStream.getHeader();

        // The low four bits of the header select the model type
        switch (header & 0xf)
        {
            // Type 1 builds a new model from the stream; type 0 and any other value leave model
            // null, which is returned.
            case 1:
                model = new DiscreteNodeLocationModel(locationStream);
                break;

            case 0:
            default:
        }
        // The id comes from bits 8 and up: header 0x0301 gives type 1 and id 3, while bits 4 to 7
        // are not read.
        if (model != null)
           model.setId(header >> 8);
        return model;
    }
}
