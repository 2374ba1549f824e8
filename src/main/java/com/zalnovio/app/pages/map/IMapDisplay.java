package com.zalnovio.app.pages.map;

/**
 * What shows a map for the pages; IAppData.getMapDisplayer hands it out.
 */
public interface IMapDisplay {
}
