// Stand-in Ethereum node written for this project: starts ganache on 127.0.0.1, deploys and wires the contracts
// the bindings call, prints one line of JSON (url, chain id, funded keys, addresses, prepared names) and keeps running.
'use strict';
// stdout carries the JSON line alone: whatever the packages print goes to stderr.
console.log = console.error;
const fs = require('fs');
const path = require('path');
const ganache = require('ganache');
const solc = require('solc');
const { ethers } = require('ethers');

const CHAIN_ID = 1337;
const GAS = 8000000;
const DAY = 86400;
const WEEK = 7 * DAY;
const BID = ethers.parseEther('0.01');
const ZERO32 = ethers.ZeroHash;
// The chain starts this far in the past, so that the wiring's evm_increaseTime steps (3 + 2 + 29 days + 60 s)
// bring its clock back to about wall time.
const HEADSTART = (3 + 2 + 29) * DAY + 60;
const LEGACY = [{ label: 'legacyalpha', keyIndex: 3 }, { label: 'legacybravo', keyIndex: 4 }, { label: 'legacycharlie', keyIndex: 5 }];

const log = (...a) => console.error('[chain]', ...a);

function portArg() {
  const i = process.argv.indexOf('--port');
  if (i >= 0) return Number(process.argv[i + 1]);
  return Number(process.env.PORT || 8545);
}

function compileStandIns() {
  const sources = {};
  for (const f of ['DocHashStore.sol', 'Deed.sol', 'ReverseRegistrar.sol']) {
    sources[f] = { content: fs.readFileSync(path.join(__dirname, f), 'utf8') };
  }
  const input = {
    language: 'Solidity',
    sources,
    settings: { evmVersion: 'paris', optimizer: { enabled: true, runs: 200 },
      outputSelection: { '*': { '*': ['abi', 'evm.bytecode.object'] } } },
  };
  const out = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (out.errors || []).filter((e) => e.severity === 'error');
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join('\n'));
  const result = {};
  for (const f of Object.keys(out.contracts)) {
    for (const [name, c] of Object.entries(out.contracts[f])) result[name] = { abi: c.abi, bytecode: '0x' + c.evm.bytecode.object };
  }
  return result;
}

function ensArtifact(name) {
  const file = path.join(__dirname, 'ens', name + '.json');
  if (!fs.existsSync(file)) throw new Error(`${file} missing: run stubs/chain/install.sh first`);
  const { abi, bytecode } = JSON.parse(fs.readFileSync(file, 'utf8'));
  return { abi, bytecode };
}

async function main() {
  const port = portArg();
  log('compiling stand-in contracts with solc', solc.version());
  const own = compileStandIns();
  const A = {};
  for (const n of ['ENSRegistry', 'PublicResolver', 'HashRegistrar', 'BaseRegistrarImplementation', 'SimplePriceOracle', 'ETHRegistrarController']) A[n] = ensArtifact(n);

  const server = ganache.server({
    wallet: { deterministic: true, totalAccounts: 10 },
    chain: { chainId: CHAIN_ID, networkId: CHAIN_ID, time: new Date(Date.now() - HEADSTART * 1000) },
    miner: { defaultTransactionGasLimit: GAS },
    logging: { quiet: true },
  });
  await server.listen(port, '127.0.0.1');
  const provider = server.provider;
  const rpc = (method, params = []) => provider.request({ method, params });
  const accounts = provider.getInitialAccounts();
  const keys = Object.keys(accounts).map((a) => ({ privateKey: accounts[a].secretKey.toLowerCase(), address: a.toLowerCase() }));
  const k = keys.map((x) => x.address);
  log(`ganache listening on 127.0.0.1:${port}; deploying`);

  async function send(from, to, data, value = 0n) {
    const tx = { from, data, value: ethers.toQuantity(value), gas: ethers.toQuantity(GAS) };
    if (to) tx.to = to;
    const hash = await rpc('eth_sendTransaction', [tx]);
    const receipt = await rpc('eth_getTransactionReceipt', [hash]);
    if (!receipt || receipt.status !== '0x1') throw new Error(`transaction ${hash} failed`);
    return receipt;
  }
  function at(address, abi) {
    const iface = new ethers.Interface(abi);
    return {
      address,
      send: (from, fn, args, value) => send(from, address, iface.encodeFunctionData(fn, args), value),
      call: async (fn, args = []) =>
        iface.decodeFunctionResult(fn, await rpc('eth_call', [{ to: address, data: iface.encodeFunctionData(fn, args) }, 'latest'])),
    };
  }
  async function deploy(from, artifact, args = [], value = 0n) {
    const data = artifact.bytecode + new ethers.Interface(artifact.abi).encodeDeploy(args).slice(2);
    const receipt = await send(from, null, data, value);
    return at(receipt.contractAddress.toLowerCase(), artifact.abi);
  }
  const chainTime = async () => Number((await rpc('eth_getBlockByNumber', ['latest', false])).timestamp);
  async function advance(seconds) {
    await rpc('evm_increaseTime', [seconds]);
    await rpc('evm_mine', []);
  }

  // Registry, resolver, and the legacy auction registrar first owning eth.
  const ethNode = ethers.namehash('eth');
  const ens = await deploy(k[0], A.ENSRegistry);
  const resolver = await deploy(k[0], A.PublicResolver, [ens.address]);
  const legacy = await deploy(k[0], A.HashRegistrar, [ens.address, ethNode, (await chainTime()) - 10 * WEEK]);
  await ens.send(k[0], 'setSubnodeOwner', [ZERO32, ethers.id('eth'), legacy.address]);

  // Legacy names won at auction, old enough to migrate (MIGRATION_LOCK_PERIOD is 28 days).
  const names = LEGACY.map(({ label, keyIndex }) => ({ label, keyIndex, owner: k[keyIndex], labelHash: ethers.id(label), salt: ethers.id('salt-' + label) }));
  for (const n of names) {
    await legacy.send(n.owner, 'startAuction', [n.labelHash]);
    const [seal] = await legacy.call('shaBid', [n.labelHash, n.owner, BID, n.salt]);
    await legacy.send(n.owner, 'newBid', [seal], BID);
  }
  await advance(3 * DAY);
  for (const n of names) await legacy.send(n.owner, 'unsealBid', [n.labelHash, BID, n.salt]);
  await advance(2 * DAY);
  for (const n of names) await legacy.send(n.owner, 'finalizeAuction', [n.labelHash]);
  await advance(29 * DAY);
  for (const n of names) n.deed = (await legacy.call('entries', [n.labelHash]))[1].toLowerCase();

  // The new base registrar owns eth; legacy names stay in the legacy registrar until transferRegistrars.
  const base = await deploy(k[0], A.BaseRegistrarImplementation, [ens.address, legacy.address, ethNode, (await chainTime()) + 365 * DAY]);
  await ens.send(k[0], 'setSubnodeOwner', [ZERO32, ethers.id('eth'), base.address]);
  const priceOracle = await deploy(k[0], A.SimplePriceOracle, [1000000000n]);
  const controller = await deploy(k[0], A.ETHRegistrarController, [base.address, priceOracle.address, 10, DAY]);
  await base.send(k[0], 'addController', [controller.address]);

  // resolved.eth: registered through the controller to keys[0], resolver set, an addr record.
  const resolvedNode = ethers.namehash('resolved.eth');
  const secret = ethers.id('resolved-secret');
  const [commitment] = await controller.call('makeCommitment', ['resolved', k[0], secret]);
  await controller.send(k[0], 'commit', [commitment]);
  await advance(60);
  const [price] = await controller.call('rentPrice', ['resolved', 365 * DAY]);
  await controller.send(k[0], 'register', ['resolved', k[0], 365 * DAY, secret], price);
  await ens.send(k[0], 'setResolver', [resolvedNode, resolver.address]);
  await resolver.send(k[0], 'setAddr(bytes32,address)', [resolvedNode, k[1]]);

  // Reverse names: reverse owned by keys[0], addr.reverse by the reverse registrar.
  await ens.send(k[0], 'setSubnodeOwner', [ZERO32, ethers.id('reverse'), k[0]]);
  const reverseRegistrar = await deploy(k[0], own.ReverseRegistrar, [ens.address]);
  await ens.send(k[0], 'setSubnodeOwner', [ethers.namehash('reverse'), ethers.id('addr'), reverseRegistrar.address]);

  // Stand-ins: two empty document stores administered by keys[0], two deeds (registrar keys[0], owner keys[1]).
  const docHashStore = await deploy(k[0], own.DocHashStore);
  const docHashStore2 = await deploy(k[0], own.DocHashStore);
  const deed = await deploy(k[0], own.Deed, [k[1]], ethers.parseEther('1'));
  const deed2 = await deploy(k[0], own.Deed, [k[1]], ethers.parseEther('1'));

  const info = {
    url: `http://127.0.0.1:${port}`,
    chainId: CHAIN_ID,
    keys,
    contracts: {
      ens: ens.address, resolver: resolver.address, legacyRegistrar: legacy.address, baseRegistrar: base.address,
      priceOracle: priceOracle.address, controller: controller.address, reverseRegistrar: reverseRegistrar.address,
      docHashStore: docHashStore.address, docHashStore2: docHashStore2.address, deed: deed.address, deed2: deed2.address,
    },
    names: {
      resolved: { name: 'resolved.eth', node: resolvedNode, addr: k[1] },
      legacy: names.map((n) => ({ label: n.label, labelHash: n.labelHash, owner: n.owner, ownerKeyIndex: n.keyIndex, deed: n.deed })),
    },
  };
  process.stdout.write(JSON.stringify(info) + '\n');
  log(`ready; chain time ${await chainTime()}, wall time ${Math.floor(Date.now() / 1000)}`);
}

main().catch((e) => {
  log(e && e.stack ? e.stack : e);
  process.exit(1);
});
