package com.apptimize;

final class SyncedStringProvider implements SupplierCallback<String> {
    @Override
    public String getCurrentUserId() {
        synchronized (Apptimize.b) {
            if (Apptimize.l != null && Apptimize.l.isBlocked(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.u, strings[1])) {
                return null;
            }
            if (Apptimize.p != null) {
                return (String) Apptimize.p.getAttributes(AttributeScope.USER).get(PropertiesHelper.USER_ID);
            } else {
                AppLog.warn(Apptimize.u, strings[0]);
                return null;
            }
        }
    }

    private static final String[] strings;

    // XOR-decodes the string table
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            for (int count = 0; count < data.length; count++) {
                int key = data[count];

                switch (count % 5) {
                    case 0:
                        key ^= 40;
                        break;
                    case 1:
                        key ^= 100;
                        break;
                    case 2:
                        key ^= 27;
                        break;
                    case 3:
                        key ^= 1;
                        break;
                    default:
                        key ^= 112;
                        break;
                }

                data[count] = (char) key;
            }
            decoded[index] = (new String(data)).intern();
        }
        strings = decoded;
    }
}
