#!/usr/bin/env bash
# Install step of the stand-in Ethereum node written for this project: npm packages, then the compiled ENS contracts.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
# npm install of @ensdomains/ethregistrar fails (git dependencies); its tarball's truffle artifacts need no linking.
rm -rf ens && mkdir ens
tgz="$(npm pack --silent @ensdomains/ethregistrar@1.2.9 --pack-destination ens)"
for c in ENSRegistry PublicResolver HashRegistrar BaseRegistrarImplementation SimplePriceOracle ETHRegistrarController; do
  tar xzf "ens/$tgz" -C ens --strip-components=3 "package/build/contracts/$c.json"
done
rm "ens/$tgz"
