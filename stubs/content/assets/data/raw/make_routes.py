#!/usr/bin/env python3
"""Writes the sample guide's route data, st_tahiti (streets) and me_tahiti (metro): the two zips
that OfflineManager.downloadStreets and downloadRoutes unpack into the route folder. The layouts
are the README's "Route files"; street and station keys are those of transportNameStreet.json and
transportNameStation.json. The other files that TripHelper names are read by nothing and left empty.
Run it in this folder: python3 make_routes.py"""
import struct
import zipfile

# Street nodes (latitude, longitude) and streets (key, node path). Harbour Street runs along the
# harbour, Market Square leaves it south to the market, Lagoon Road goes out to the lagoon beach
# and back to the market. The stretch of Coast Road at the black sand beach joins no other street.
NODES = [(-17.5347, -149.5700), (-17.5356, -149.5682), (-17.5364, -149.5668), (-17.5370, -149.5655),
         (-17.5380, -149.5652), (-17.5391, -149.5655),
         (-17.5420, -149.5750), (-17.5600, -149.5900), (-17.5785, -149.6108),
         (-17.4945, -149.4840), (-17.4955, -149.4820), (-17.4970, -149.4800)]
STREETS = {1: [0, 1, 2, 3], 2: [3, 4, 5], 3: [9, 10, 11], 4: [0, 6, 7, 8]}
LINKS = {4: [5, 6]}  # Lagoon Road's second stretch, from the market back to the lagoon road

# Stations (key = record) and one line, number 1, both ways: way 0 towards Market Station, way 1
# towards Harbour Station; each edge takes 120 s.
STATIONS = [(-17.5352, -149.5705), (-17.5395, -149.5664)]
LINE_NAMES = {1: "Harbour Line"}
WAYS = [(1, 1), (1, 0)]  # (line number, station it runs towards)
RIDES = [(0, 1, 0, 120), (1, 0, 1, 120)]  # (station, next station, way, seconds)


def ints(values):
    return struct.pack(">%di" % len(values), *values)


def coordinates(points):
    return b"".join(struct.pack(">dd", lat, lon) for lat, lon in points)


def lists(count, edges):
    """Slot 0 unused, slot n + 1 the start of list n, then the lists, each ended by -1."""
    slot, header, body = count + 1, [0], []
    for n in range(count):
        header.append(slot)
        for edge in edges.get(n, []):
            body.extend(edge)
            slot += len(edge)
        body.append(-1)
        slot += 1
    return ints(header + body)


def write(name, files):
    with zipfile.ZipFile(name, "w", zipfile.ZIP_DEFLATED) as out:
        for entry, data in files.items():
            out.writestr(zipfile.ZipInfo(entry, (2025, 1, 1, 0, 0, 0)), data)


streets = {}
for key, path in list(STREETS.items()) + list(LINKS.items()):
    for a, b in zip(path, path[1:]):
        streets.setdefault(a, []).append((b, key))
        streets.setdefault(b, []).append((a, key))
# name_to_nodes_dat.PNG: each street's nodes, -2 between two stretches of one street.
segments = {key: path + [-2] + LINKS[key] if key in LINKS else path for key, path in STREETS.items()}
write("st_tahiti", {
    "coord_streets_node_dat.PNG": coordinates(NODES),
    "adj_streets_node_dat.PNG": lists(len(NODES), streets),
    "name_to_nodes_dat.PNG": lists(max(STREETS) + 1, {key: [[n] for n in path] for key, path in segments.items()}),
    "streets_name_dat.PNG": b"", "tile_index_streets_dat.PNG": b"", "streets_tile_def_dat.PNG": b"",
    "streets_tile_def.plist": b"",
})

rides = {}
for station, following, way, seconds in RIDES:
    rides.setdefault(station, []).append((following, way, seconds))
plist = "".join("<key>%d</key><string>%s</string>" % item for item in LINE_NAMES.items())
write("me_tahiti", {
    "coord_metro_node_dat.PNG": coordinates(STATIONS),
    "adj_metro_node_dat.PNG": lists(len(STATIONS), rides),
    "metro_way_name_dat.PNG": ints([line for line, _ in WAYS]),
    "metro_way_direction_dat.PNG": ints([towards for _, towards in WAYS]),
    "metro_num_to_line.plist": ('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0"><dict>%s</dict></plist>\n'
                                % plist).encode(),
    "station_lines_dat.PNG": b"", "tile_index_metro_dat.PNG": b"", "metro_tile_def_dat.PNG": b"",
    "metro_tile_def.plist": b"",
})
